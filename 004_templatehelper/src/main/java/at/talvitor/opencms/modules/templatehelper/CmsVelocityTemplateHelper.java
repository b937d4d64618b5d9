/*
 * Offers Velocity templates the same CMS access as the JSP helper, exposed as plain methods with
 * arguments instead of maps indexed by key. A single content controller is created per helper in
 * the constructor. Each accessor either queries the controller's mapped content and properties
 * directly or builds a new transformer on that controller and calls transform once. Most path
 * arguments, but not all, are first resolved against the request URI by getAbsoluteUri.
 * Property-style getters with no argument apply the matching method to the current request URI.
 * Factory instances let the Velocity module create a helper either for a live request or from a
 * bare CmsObject.
 */
package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.modules.templatehelper.transformer.ChildFolderPathsTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.LinkTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.NavigationBreadcrumbTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.NavigationForFolderTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.NavigationLevelTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.NavigationSiteMapTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.OnlineLinkTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.PathLevelTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.ResourceTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.ResourceTypeTransformer;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;
import at.talvitor.opencms.modules.templatehelper.util.VersionUtil;
import at.talvitor.opencms.modules.velocity.AbstractContextObject;
import at.talvitor.opencms.modules.velocity.ContextObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsRequestContext;
import org.opencms.file.CmsResource;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.jsp.CmsJspNavElement;
import org.opencms.main.OpenCms;
import org.opencms.staticexport.CmsLinkManager;

public class CmsVelocityTemplateHelper extends AbstractContextObject {

    /**
     * Created in either constructor and shared by every lookup this helper makes for one render.
     */
    private CmsContentController contentController;


    /**
     * Two creation paths: one bound to a servlet request and response, one with only a CmsObject
     * for callers that have no request.
     */
    public static class Factory implements ContextObjectFactory {

        @Override
        public CmsVelocityTemplateHelper create(VelocityContext pageContext, HttpServletRequest request, HttpServletResponse response) {
            return new CmsVelocityTemplateHelper(pageContext, request, response);
        }


        @Override
        public CmsVelocityTemplateHelper create(VelocityContext pageContext, CmsObject cmsObject) {
            return new CmsVelocityTemplateHelper(pageContext, cmsObject);
        }
    }


    public CmsVelocityTemplateHelper(VelocityContext pageContext, HttpServletRequest request, HttpServletResponse response) {
        super(pageContext, request, response);
        this.contentController = CmsContentController.createController(getCmsObject(), request, response);
    }


    public CmsVelocityTemplateHelper(VelocityContext pageContext, CmsObject cmsObject) {
        super(pageContext, cmsObject);
        // Without request and response the controller is built from the CmsObject alone, so
        // request-derived data is unavailable in this mode.
        this.contentController = CmsContentController.createController(cmsObject);
    }


    /**
     * Show help text.
     * 
     * @return help text
     */
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("#########################################\n");
        sb.append("The default context name should be 'cms':\n");
        sb.append("${cms.help} => This helptext.\n");
        sb.append("${cms.link(java.lang.String)} => The same as <cms:link  ... /> from OpenCms Taglib.\n");
        sb.append("${cms.onlineLink(java.lang.String)} => Returns the online link for the given resource, with full server prefix.\n");
        sb.append("${cms.content} => The Xml Content of the current Resource (request uri) as POJO. The same as ${cms.fileContent(cms.requestContext.uri)}.\n");
        sb.append("${cms.template} => Return the Xml Content of the XML-Template as POJO. Nearly the same as ${cms.fileContent($cms.property.template)}.\n");
        sb.append("${cms.fileContent(java.lang.String)} => The Xml Content of the given Resource as POJO. The file must be a structured Content (xmlContent) or a XmlPage.\n");
        sb.append("${cms.fileContents(java.util.List<java.lang.String>)} => The list of Xml Content of the given Resources as POJO. See also ${cms.fileContent(java.lang.String)}.\n");
        sb.append("${cms.property} => Properties of the current Resource (request uri) as Map. The same as ${cms.fileProperty($cms.requestContext.uri)}. Example: ${cms.property.template.value} returns the value of CmsProperty 'template' of the current resource.\n");
        sb.append("${cms.fileProperty(java.lang.String)} => Properties of the given Resource as Map. Example: ${cms.fileProperty($cms.requestContext.uri).template.value} returns the value of CmsProperty 'template' of the current resource.\n");
        sb.append("${cms.requestContext} => Returns the current users request context.\n");
        sb.append("${cms.fileResourceType(java.lang.String)} => Returns the I_CmsResourceType of the given Resource. Example: ${cms.fileResourceType($cms.property.template).typeName}.\n");
        sb.append("${cms.resourceType} => Returns the I_CmsResourceType of the current Resource (request uri). Example: ${cms.resourceType.typeName}. The same as: ${cms.fileResourceType($cms.requestContext.uri).typeName}.\n");
        sb.append("${cms.fileResource(java.lang.String)} => Returns the CmsResource of the given Resource. Example: ${cms.fileResource($cms.property.template).resourceId}.\n");
        sb.append("${cms.resource} => Returns the CmsResource of the current Resource (request uri). Example: ${cms.resource.resourceId}. The same as: ${cms.fileResource($cms.requestContext.uri).resourceId}.\n");
        sb.append("${cms.filePathLevel(java.lang.String)} => Returns the directory level of the given Resource path. Example: ${cms.filePathLevel('/foo/index.html')}.\n");
        sb.append("${cms.pathLevel} => Returns the directory level of the current Resource (request uri). Example: ${cms.pathLevel}. The same as: ${cms.filePathLevel($cms.requestContext.uri)}.\n");
        sb.append("${cms.randomUUID} => Returns a new random UUID. This is useful for HTML-TAG-Ids and accessing it from javascript.\n");
        sb.append("${cms.encoding} => Returns the 'content encoding' property value of the requested uri.\n");
        sb.append("${cms.childFolderPaths(java.lang.String)} => Returns the list of the child folders for the given resourcePath.\n");
        sb.append("${cms.navigationBreadcrumb(int)} => Returns the Breadcrumb as List of CmsJspNavElement for the given startLevel.\n");
        sb.append("${cms.navigationForFolder(java.lang.String)} => Returns the List of CmsJspNavElement in the given folder.\n");
        sb.append("${cms.navigationSiteMap(java.lang.String)} => Returns the complete navigation site tree as List of CmsJspNavElement starting from the given path.\n");
        sb.append("${cms.navigationLevel(int)} => Returns the List of CmsJspNavElement for the given level in the current request uri.\n");
        sb.append("${cms.version} => Returns the version helper: OpenCms, Java and OS versions and the jar version of a class.\n");

        sb.append("#########################################\n");

        return sb.toString();
    }


    /**
     * The path is passed to the controller's map exactly as given; unlike fileResource or link, it
     * is not resolved against the request URI first.
     */
    public Object fileContent(final String resourcePath) {
        return contentController.getMappedFileContent().get(resourcePath);
    }


    /**
     * Paths whose lookup yields null are skipped, so the result can be shorter than the input and
     * positions need not line up. For example, three paths with the middle one missing give a list
     * of two. An empty input gives an empty list; a null list throws on iteration.
     */
    public List<Object> fileContents(final List<String> resourcePaths) {
        List<Object> result = new ArrayList<Object>();
        for (String resourcePath : resourcePaths) {
            final Object pojo = fileContent(resourcePath);
            if (pojo != null) {
                result.add(pojo);
            }
        }
        return result;
    }


    /**
     * The key is an Object and goes straight to the map's get, so it must equal the map's key type
     * to find an entry.
     */
    public Map<String, CmsProperty> fileProperty(final Object resourcePath) {
        return contentController.getMappedFileProperty().get(resourcePath);
    }


    public Object getContent() {
        return fileContent(getCmsObject().getRequestContext().getUri());
    }


    /**
     * Returns null in three cases: no or empty template property, a template type that can't be
     * resolved, or a "jsp" template. Only a non-JSP template yields content. fileResourceType
     * resolves a relative template path against the request URI before the type check.
     */
    public Object getTemplate() {
        CmsProperty templateProperty = getProperty().get("template");
        if (templateProperty == null || StringUtils.isEmpty(templateProperty.getValue())) {
            return null;
        }

        String templateUri = templateProperty.getValue();
        I_CmsResourceType templateType = fileResourceType(templateUri);

        if (templateType == null || StringUtils.isEmpty(templateType.getTypeName())) {
            return null;
        }
        if ("jsp".equals(templateType.getTypeName())) {
            return null;
        }

        return fileContent(templateUri);
    }


    public I_CmsResourceType fileResourceType(final String resourcePath) {
        // A new transformer is built per call and applied once to the resolved path. Nothing is
        // cached here across calls.
        return new ResourceTypeTransformer(contentController).transform(getAbsoluteUri(resourcePath));
    }


    public I_CmsResourceType getResourceType() {
        return fileResourceType(getRequestContext().getUri());
    }
    
    
    public CmsResource fileResource(final String resourcePath) {
        return new ResourceTransformer(contentController).transform(getAbsoluteUri(resourcePath));
    }
    
    
    public CmsResource getResource() {
        return fileResource(getRequestContext().getUri());
    }


    public int filePathLevel(final String resourcePath) {
        // The transformer result is unboxed to int, so a null result would throw a
        // NullPointerException.
        return new PathLevelTransformer().transform(getAbsoluteUri(resourcePath));
    }


    public int getPathLevel() {
        return filePathLevel(getRequestContext().getUri());
    }


    public Map<String, CmsProperty> getProperty() {
        return fileProperty(getCmsObject().getRequestContext().getUri());
    }


    /**
     * Relative links are made absolute against the request URI before the link transformer sees
     * them, so "b.html" on "/a/index.html" is processed as "/a/b.html".
     */
    public String link(final String link) {
        return new LinkTransformer(contentController).transform(getAbsoluteUri(link));
    }


    public String onlineLink(final String link) {
        return new OnlineLinkTransformer(contentController).transform(getAbsoluteUri(link));
    }


    public CmsRequestContext getRequestContext() {
        return getCmsObject().getRequestContext();
    }


    public String getRandomUUID() {
        return UUID.randomUUID().toString();
    }


    /**
     * Reads only the request URI's own property map. A missing property gives the system default
     * encoding. A property whose value is null also gives the default, via getValue with a default
     * argument.
     */
    public String getEncoding() {
        CmsProperty property = getProperty().get("content-encoding");
        if (property == null) {
            return OpenCms.getSystemInfo().getDefaultEncoding();
        }
        return property.getValue(OpenCms.getSystemInfo().getDefaultEncoding());
    }


    public List<String> childFolderPaths(String folderName) {
        // The folder name is resolved against the request URI, so a relative folder is taken from
        // the page's directory.
        return new ChildFolderPathsTransformer(contentController).transform(getAbsoluteUri(folderName));
    }


    public List<CmsJspNavElement> navigationBreadcrumb(int startLevel) {
        // The start level goes to the transformer unchanged; the navigation methods below also
        // pass their argument without path resolution.
        return new NavigationBreadcrumbTransformer(contentController).transform(startLevel);
    }


    public List<CmsJspNavElement> navigationForFolder(String folder) {
        // The folder string is passed as given, so relative folders are not resolved against the
        // request URI here.
        return new NavigationForFolderTransformer(contentController).transform(folder);
    }


    public List<CmsJspNavElement> navigationSiteMap(String startFolder) {
        return new NavigationSiteMapTransformer(contentController).transform(startFolder);
    }


    public List<CmsJspNavElement> navigationLevel(int level) {
        return new NavigationLevelTransformer(contentController).transform(level);
    }


    /**
     * Resolves relative paths against the request URI, as the JSP helper does, not against the
     * template being merged.
     */
    @Override
    protected String getAbsoluteUri(final String fileName) {
        // Example: "b.html" with request URI "/a/index.html" gives "/a/b.html"; an absolute name
        // like "/x.html" is returned unchanged.
        return CmsLinkManager.getAbsoluteUri(fileName, getRequestContext().getUri());
    }


    /**
     * The version helper for templates.
     */
    public VersionUtil getVersion() {
        // Returns the shared instance from VersionUtil, the same object the JSP helper exposes.
        return VersionUtil.getInstance();
    }
}
