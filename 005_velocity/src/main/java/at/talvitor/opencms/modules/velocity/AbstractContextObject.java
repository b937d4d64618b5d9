package at.talvitor.opencms.modules.velocity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.flex.CmsFlexController;
import org.opencms.staticexport.CmsLinkManager;

/**
 * Abstract class for Velocity Context Objects.
 */
public abstract class AbstractContextObject implements ContextObject {
    /**
     * Both constructors set pageContext and cmsObject. With the CmsObject-only constructor,
     * request, response and flexController stay null, so subclasses built that way must not use
     * them.
     */
    private VelocityContext pageContext;

    private HttpServletRequest request;

    private HttpServletResponse response;

    private CmsFlexController flexController;

    private CmsObject cmsObject;

    /**
     * Constructor.
     *
     * @param pageContext
     *            The Velocity PageContext
     * @param cmsObjectParam The CMS Object.
     */
    protected AbstractContextObject(final VelocityContext pageContext, final CmsObject cmsObjectParam) {
        this.pageContext = pageContext;
        this.cmsObject = cmsObjectParam;
    }

    /**
     * Constructor.
     * 
     * @param pageContext
     *            The Velocity PageContext
     * @param requestParam
     *            The servlet request we are processing
     * @param responseParam
     *            The servlet response we are creating
     */
    protected AbstractContextObject(final VelocityContext pageContext, final HttpServletRequest requestParam,
            final HttpServletResponse responseParam) {
        this.pageContext = pageContext;
        this.request = requestParam;
        this.response = responseParam;
        // The CmsObject comes from the flex controller attached to the request, so the request
        // must carry one; the next line dereferences it.
        flexController = CmsFlexController.getController(requestParam);
        cmsObject = flexController.getCmsObject();
    }

    protected VelocityContext getPageContext() {
        return pageContext;
    }

    protected HttpServletRequest getRequest() {
        return request;
    }

    protected HttpServletResponse getResponse() {
        return response;
    }

    protected CmsFlexController getFlexController() {
        return flexController;
    }

    protected CmsObject getCmsObject() {
        return cmsObject;
    }

    /**
     * Get the given CmsResource as a site relative path.
     * 
     * @param cmsResource The resource
     * @return String the site relative path.
     */
    protected String getSiteRelativPath(final CmsResource cmsResource) {
        return getCmsObject().getSitePath(cmsResource);
    }

    /**
     * Get the given list of {@link CmsResource} as list of site relative paths.
     * 
     * @param cmsResources The resources to convert
     * @return List<String> the list of site relative path.
     */
    protected List<String> getSiteRelativPaths(final List<CmsResource> cmsResources) {
        // A null or empty input returns the shared immutable empty list. Any other input returns a
        // new mutable list in input order, so callers must not add to the result.
        if (cmsResources == null || cmsResources.isEmpty()) {
            return Collections.emptyList();
        }

        final List<String> result = new ArrayList<String>();
        for (CmsResource cmsResource : cmsResources) {
            result.add(getSiteRelativPath(cmsResource));
        }
        return result;
    }

    /**
     * Gives the same paths as getSiteRelativPaths, with the same null and empty handling.
     */
    protected List<String> getSitePaths(final List<CmsResource> cmsResources) {
        if (cmsResources == null || cmsResources.isEmpty()) {
            return Collections.emptyList();
        }

        final List<String> result = new ArrayList<String>();
        for (CmsResource cmsResource : cmsResources) {
            result.add(getCmsObject().getSitePath(cmsResource));
        }
        return result;
    }

    /**
     * Resolves fileName against the template being merged, not the requested page. With template
     * /sites/default/t/main.vm and site root /sites/default, "part.vm" becomes /t/part.vm.
     */
    protected String getAbsoluteUri(final String fileName) {
        return CmsLinkManager.getAbsoluteUri(fileName, getCmsObject().getRequestContext().removeSiteRoot(
                getPageContext().getCurrentTemplateName()));
    }

}
