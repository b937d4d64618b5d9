/*
 * Gives JSP pages, through EL, access to resources, properties, XML content, links and navigation
 * of the OpenCms VFS for the current request. The constructor builds one content controller from
 * this element's CmsObject and the request and response, and every later map getter uses that
 * controller. Each path-keyed getter builds a new map, from a transformer or from the controller,
 * and wraps it together with the request URI. The lookup runs only when the page indexes the map,
 * as in ${cms.fileResource['/a.html']}. Getters without an argument look up the request URI in the
 * matching map.
 */
package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.modules.templatehelper.transformer.AbsoluteResourcePathMapWrapper;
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

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsRequestContext;
import org.opencms.file.CmsResource;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.jsp.CmsJspNavElement;
import org.opencms.main.OpenCms;
import org.opencms.staticexport.CmsLinkManager;
import org.opencms.util.CmsStringUtil;

public class CmsJspTemplateHelper extends CmsJspActionElement {

    static final Log LOG = LogFactory.getLog(CmsJspTemplateHelper.class);

    public static final String NAVIGATION_SOURCE_REQUEST_KEY = "navigationSource";

    /**
     * Set once by init during construction and shared by all transformer maps this helper creates,
     * so every lookup in one page goes through the same controller.
     */
    private CmsContentController controller;


    /**
     * super must run first because init reads getCmsObject(), which the base action element
     * provides for this request.
     */
    public CmsJspTemplateHelper(PageContext context, HttpServletRequest req, HttpServletResponse res) {
        super(context, req, res);
        init(req, res);
    }


    private void init(HttpServletRequest req, HttpServletResponse res) {
        this.controller = CmsContentController.createController(getCmsObject(), req, res);
    }


    /**
     * Show help text.
     * 
     * @return help text
     */
    public String getHelp() {
        // Entries use bracket syntax because JSP EL passes an argument to these helpers by
        // indexing the returned Map with a key.
        StringBuilder sb = new StringBuilder();
        sb.append("#########################################\n");
        sb.append("The default context name should be 'cms':\n");
        sb.append("${cms.help} => This helptext.\n");
        sb.append("${cms.link[java.lang.String]} => The same as <cms:link  ... /> from OpenCms Taglib.\n");
        sb.append("${cms.onlineLink[java.lang.String]} => Returns the online link for the given resource, with full server prefix.\n");
        sb.append("${cms.content} => The Xml Content of the current Resource (request uri) as POJO. The same as ${cms.fileContent[cms.requestContext.uri]}.\n");
        sb.append("${cms.template} => Return the Xml Content of the XML-Template as POJO. Nearly the same as ${cms.fileContent[cms.property.template]}.\n");
        sb.append("${cms.fileContent[java.lang.String]} => The Xml Content of the given Resource as POJO. The file must be a structured Content (xmlContent) or a XmlPage.\n");
        sb.append("${cms.property} => Properties of the current Resource (request uri) as Map. The same as ${cms.fileProperty[cms.requestContext.uri]}. Example: ${cms.property.template.value} returns the value of CmsProperty 'template' of the current resource.\n");
        sb.append("${cms.fileProperty[java.lang.String]} => Properties of the given Resource as Map. Example: ${cms.fileProperty[cms.requestContext.uri]}.template.value} returns the value of CmsProperty 'template' of the current resource.\n");
        sb.append("${cms.requestContext} => Returns the current users request context.\n");
        sb.append("${cms.fileResourceType[java.lang.String]} => Returns the I_CmsResourceType of the given Resource. Example: ${cms.fileResourceType[cms.property.template].typeName}.\n");
        sb.append("${cms.resourceType} => Returns the I_CmsResourceType of the current Resource (request uri). Example: ${cms.resourceType.typeName}. The same as: ${cms.fileResourceType[cms.requestContext.uri].typeName}.\n");
        sb.append("${cms.fileResource[java.lang.String]} => Returns the CmsResource of the given Resource. Example: ${cms.fileResource[cms.property.template].resourceId}.\n");
        sb.append("${cms.resource} => Returns the CmsResource of the current Resource (request uri). Example: ${cms.resource.resourceId}. The same as: ${cms.fileResource[cms.requestContext.uri].resourceId}.\n");
        sb.append("${cms.filePathLevel[java.lang.String]} => Returns the directory level of the given Resource path. Example: ${cms.filePathLevel['/foo/index.html']}.\n");
        sb.append("${cms.pathLevel} => Returns the directory level of the current Resource (request uri). Example: ${cms.pathLevel}. The same as: ${cms.filePathLevel[cms.requestContext.uri]}.\n");
        sb.append("${cms.randomUUID} => Returns a new random UUID. This is useful for HTML-TAG-Ids and accessing it from javascript.\n");
        sb.append("${cms.encoding} => Returns the 'content encoding' property value of the requested uri.\n");
        sb.append("${cms.childFolderPaths[java.lang.String]} => Returns the list of the child folders for the given resourcePath.\n");
        sb.append("${cms.navigationBreadcrumb[int]} => Returns the Breadcrumb as List of CmsJspNavElement for the given startLevel.\n");
        sb.append("${cms.navigationForFolder[java.lang.String]} => Returns the List of CmsJspNavElement in the given folder.\n");
        sb.append("${cms.navigationSiteMap[java.lang.String]} => Returns the complete navigation site tree as List of CmsJspNavElement starting from the given path.\n");
        sb.append("${cms.navigationLevel[int]} => Returns the List of CmsJspNavElement for the given level in the current request uri.\n");
        sb.append("${cms.version} => Returns the version helper: OpenCms, Java and OS versions and the jar version of a class.\n");
        sb.append("#########################################\n");
        return sb.toString();
    }


    /**
     * A new map is built on every evaluation of ${cms.link}, so nothing is cached across page
     * references at this level.
     */
    public Map<String, String> getLink() {
        return decorateResourcePathMap(LinkTransformer.createMap(controller));
    }


    public Map<String, String> getOnlineLink() {
        return decorateResourcePathMap(OnlineLinkTransformer.createMap(controller));
    }


    public CmsRequestContext getRequestContext() {
        return getCmsObject().getRequestContext();
    }


    public Map<String, List<String>> getChildFolderPaths() {
        return decorateResourcePathMap(ChildFolderPathsTransformer.createMap(controller));
    }


    public Map<String, I_CmsResourceType> getFileResourceType() {
        return decorateResourcePathMap(ResourceTypeTransformer.createMap(controller));
    }


    /**
     * Evaluates to the same as ${cms.fileResourceType[uri]} for the current request URI.
     */
    public I_CmsResourceType getResourceType() {
        return getFileResourceType().get(getRequestContext().getUri());
    }

    
    public Map<String, CmsResource> getFileResource() {
        return decorateResourcePathMap(ResourceTransformer.createMap(controller));
    }
    
    
    public CmsResource getResource() {
        return getFileResource().get(getRequestContext().getUri());
    }


    /**
     * PathLevelTransformer gets no controller, so the level is computed from the path string alone
     * without reading the VFS.
     */
    public Map<String, Integer> getFilePathLevel() {
        return decorateResourcePathMap(PathLevelTransformer.createMap());
    }


    public int getPathLevel() {
        // The Integer from the map is unboxed to int, so the lookup must return a value; a null
        // would raise a NullPointerException here.
        return getFilePathLevel().get(getRequestContext().getUri());
    }


    /**
     * Goes through getFileProperty, so the request URI is looked up in the wrapped map; the result
     * maps property names to CmsProperty objects, or is null if the map has no entry.
     */
    public Map<String, CmsProperty> getProperty() {
        return getFileProperty().get(getRequestContext().getUri());
    }


    /**
     * The controller's map takes a resource path as key and yields that resource's property map,
     * giving the two-level access ${cms.fileProperty['/x.html'].template.value}.
     */
    public Map<String, Map<String, CmsProperty>> getFileProperty() {
        return decorateResourcePathMap(controller.getMappedFileProperty());
    }


    public Object getContent() {
        return getFileContent().get(getRequestContext().getUri());
    }


    /**
     * Returns null in three cases: the template property is missing or empty, its target has no
     * resolvable type name, or the target is of type "jsp". A JSP template has no XML content to
     * turn into a POJO. Only otherwise is the template path read as file content.
     */
    public Object getTemplate() {
        CmsProperty templateProperty = getProperty().get("template");
        if (templateProperty == null || CmsStringUtil.isEmpty(templateProperty.getValue())) {
            return null;
        }

        String templateUri = templateProperty.getValue();
        I_CmsResourceType templateType = getFileResourceType().get(templateUri);

        if (templateType == null || CmsStringUtil.isEmpty(templateType.getTypeName())) {
            return null;
        }
        // Exact, case-sensitive match on the type name; any other non-empty type falls through to
        // the content lookup.
        if ("jsp".equals(templateType.getTypeName())) {
            return null;
        }

        return getFileContent().get(templateUri);
    }


    public Map<String, Object> getFileContent() {
        return decorateResourcePathMap(controller.getMappedFileContent());
    }


    public String getEncoding() {
        // Looks up "content-encoding" with the "search" option, so the property is inherited from
        // parent folders of the request URI. The system default encoding is used when no folder
        // sets it.
        return property("content-encoding", "search", OpenCms.getSystemInfo().getDefaultEncoding());
    }


    /**
     * Each evaluation creates a fresh value, so two references in one page give two different ids;
     * keep it in a page variable to reuse one id.
     */
    public String getRandomUUID() {
        return UUID.randomUUID().toString();
    }


    /**
     * Navigation maps are returned without the path wrapper. Their keys reach the transformer as
     * the page passes them. The key type is Object because an EL integer literal arrives as a
     * Long.
     */
    public Map<Object, List<CmsJspNavElement>> getNavigationBreadcrumb() {
        return NavigationBreadcrumbTransformer.createMap(controller);
    }


    /**
     * The folder key is not resolved against the request URI here, unlike the resource maps above.
     */
    public Map<String, List<CmsJspNavElement>> getNavigationForFolder() {
        return NavigationForFolderTransformer.createMap(controller);
    }


    public Map<String, List<CmsJspNavElement>> getNavigationSiteMap() {
        return NavigationSiteMapTransformer.createMap(controller);
    }


    public Map<Object, List<CmsJspNavElement>> getNavigationLevel() {
        return NavigationLevelTransformer.createMap(controller);
    }

    
    /**
     * Resolves fileName against the request URI: with URI "/foo/index.html", "img/a.png" becomes
     * "/foo/img/a.png"; a name starting with "/" is returned as is.
     */
    protected String getAbsoluteUri(String fileName) {
        return CmsLinkManager.getAbsoluteUri(fileName, getCmsObject().getRequestContext().getUri());
    }


    /**
     * The request URI is read at call time, so each wrapped map is bound to the URI current when
     * its getter ran.
     */
    private <V> Map<String, V> decorateResourcePathMap(Map<String, V> map) {
        return new AbsoluteResourcePathMapWrapper<V>(map, getCmsObject().getRequestContext().getUri());
    }


    /**
     * The version helper for templates.
     */
    public VersionUtil getVersion() {
        // Returns the shared instance from VersionUtil rather than a per-request object.
        return VersionUtil.getInstance();
    }
}
