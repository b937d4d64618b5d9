/*
 * Backs JSP templates with a per-request bean that wraps an OpenCms CmsJspActionElement built from
 * the page context, request and response. Most getters return maps built by LazyMapUtil.decorate
 * with a transformer that computes the value for the key a JSP expression looks up, so only the
 * VFS reads a page asks for are run. Relative keys are resolved against the element URI taken from
 * the flex controller in the constructor. The navigation source and the layout config path come
 * first from request parameters, then from the request URI or a searched property. XML file
 * content comes from a cache map that receives this handler. A per-class map of public static
 * final fields is shared by all instances.
 */
package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.commons.LoggingHelper;
import at.talvitor.opencms.modules.templatehelper.util.XmlContentTypsUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.collections.Transformer;
import org.apache.commons.logging.Log;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.flex.CmsFlexController;
import org.opencms.i18n.CmsEncoder;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.jsp.CmsJspNavBuilder;
import org.opencms.jsp.CmsJspNavElement;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.staticexport.CmsLinkManager;
import org.opencms.util.CmsStringUtil;

/**
 * Default Implementation of a I_CommonsTemplateHandler
 * 
 * Implements all basic methods to handle content. Other Template Handling can override methods or add more option
 * 
 * The Managed Methods are mostly implemented by {@link LazyMapUtil} to perform only calculations needed
 * 
 */
public class CommonsTemplateHandler implements I_CommonsTemplateHandler {

    private static final Log LOG = CmsLog.getLog(CommonsTemplateHandler.class);

    /**
     * Keyed by the runtime class name, so each subclass gets its own constants map; it is static
     * and shared by every request thread, hence the concurrent map.
     */
    private static final Map<String, Map<String, Object>> m_constants = new ConcurrentHashMap<String, Map<String, Object>>();

    /**
     * Request parameter name read by getNavigationSource and appended to URLs by
     * getAddNavigationSource.
     */
    public final static String NAVIGATION_SOURCE_REQUEST_KEY = "navigationSource";

    /**
     * Like every public static final field here, these values reach JSPs through getConst.
     */
    public final static String FLOW_POSITION_REQUEST_KEY = "flowPosition";
    public final static String FLOW_PAGES_REQUEST_KEY = "flowPages";
    public final static String FLOW_PAGES_REQUEST_DELIM = ",";

    /**
     * Request parameter name read first by getLayoutConfigPath and appended to URLs by
     * getAddLayoutConfig.
     */
    public final static String LAYOUT_CONFIG_REQUEST_KEY = "layoutConfig";
    /**
     * Property name searched on the request URI when the layoutConfig request parameter is absent.
     */
    public final static String LAYOUT_CONFIG_OPENCMS_PARAM = "LayoutConfig";

    /**
     * Every VFS read, request access and navigation call in this handler goes through this
     * delegate.
     */
    private CmsJspActionElement cmsJspActionElementDelegate;

    /**
     * Created on first use by getRequestContext; access goes through that getter because this
     * field can still be null.
     */
    private I_RequestContext requestContext;

    /**
     * Base URI used with CmsLinkManager.getAbsoluteUri to resolve relative keys in the link,
     * resource type, property, UUID and external link maps.
     */
    private String currentElementUri;

    /**
     * the start level (0) for main navigation
     */

    private static final int m_navigationStartLevel = 0;

    // /////////////////////////////////////////////////////////////
    // Context Bean in JSP
    // /////////////////////////////////////////////////////////////

    // Content
    private Map<String, Object> m_content;

    // Template
    private Map<String, Object> m_template;

    // Content Object Cache
    private Map<String, Map<String, Object>> m_fileContent;

    // Link to content
    private Map<String, String> m_externalLink;

    // LayoutConfig Path
    private String m_layoutConfigPath;

    // LayoutConfig Parameter
    private Map<String, Object> m_layoutConfig;

    // URL to the Page with the Current Layout Parameters
    private Map<String, String> m_addLayoutConfigPath;

    // Add Navigation Source to Link
    private Map<String, String> m_addNavigationFolder;

    // Link to URL
    private Map<String, String> m_link;

    // Navigation for all Levels (0-xxx)
    private Map<Object, List<CmsJspNavElement>> m_navigationLevels;

    // Site Navigation
    private Map<String, List<CmsJspNavElement>> m_siteNavigations;

    // Get Resource Type
    private Map<String, I_CmsResourceType> m_resourceTypes;

    // Get SubFolder
    private Map<String, List<CmsResource>> m_childFolders;

    // Get SubFolder Path
    private Map<String, List<String>> m_childFoldersPath;

    // Properties
    private Map<String, Map<String, CmsProperty>> m_fileProperty;

    // UUID
    private Map<String, String> m_fileUUID;

    // Navigation Root
    private String m_navigationSource;

    public CommonsTemplateHandler(final PageContext context, final HttpServletRequest req, final HttpServletResponse res)
            throws Exception {
        super();
        // The action element must exist before the next line, because the flex controller is
        // looked up from its request.
        cmsJspActionElementDelegate = new CmsJspActionElement(context, req, res);
        CmsFlexController controller = CmsFlexController.getController(cmsJspActionElementDelegate.getRequest());
        // Captures the URI of the element currently being included, which may differ from the page
        // URI, so relative paths in an included element resolve against that element's folder.
        currentElementUri = controller.getCurrentRequest().getElementUri();
    }

    public String getCurrentElementUri() {
        return currentElementUri;
    }

    /**
     * Transformer calls made after this change resolve relative keys against the new value.
     */
    public void setCurrentElementUri(String currentElementUri) {
        this.currentElementUri = currentElementUri;
    }

    public CmsJspNavBuilder getNavigation() {
        return cmsJspActionElementDelegate.getNavigation();
    }

    /**
     * Always 0, so breadcrumbs start at level 1 and navigation level keys count from the root.
     */
    public int getNavigationStartLevel() {
        return m_navigationStartLevel;
    }

    /**
     * Builds the breadcrumb for the navigation source, starting at level 1 (start level 0 plus
     * one), with -1 as end level and true as the last flag.
     */
    public List<CmsJspNavElement> getNavigationBreadCrumb() {
        return cmsJspActionElementDelegate.getNavigation().getNavigationBreadCrumb(getNavigationSource(),
                1 + getNavigationStartLevel(), -1, true);
    }

    /**
     * The result is remembered in m_navigationSource, so the parameter or URI is read only once
     * unless setNavigationSource replaces it.
     */
    public String getNavigationSource() {
        if (m_navigationSource == null) {
            m_navigationSource = cmsJspActionElementDelegate.getRequest().getParameter(NAVIGATION_SOURCE_REQUEST_KEY);
            // Without a navigationSource request parameter, the page URI from the request context
            // is used.
            if (m_navigationSource == null) {
                m_navigationSource = this.getRequestContext().getUri();
            }
        }

        return m_navigationSource;
    }

    public void setNavigationSource(String navigationSource) {
        m_navigationSource = navigationSource;
    }

    /**
     * Each key is a URL; the value is that URL with the encoded navigation source appended as a
     * parameter.
     */
    public Map<String, String> getAddNavigationSource() {
        if (m_addNavigationFolder == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String url = obj.toString();

                    String navigationSource = encodeParameterValue(getNavigationSource());

                    String urlWithNavigationFolder = null;

                    // Picks the separator by whether a query already exists: "/a.html" becomes
                    // "/a.html?navigationSource=...", and "/a.html?x=1" becomes
                    // "/a.html?x=1&navigationSource=...".
                    if (url.contains("?")) {
                        urlWithNavigationFolder = url + "&" + NAVIGATION_SOURCE_REQUEST_KEY + "=" + navigationSource;
                    } else {
                        urlWithNavigationFolder = url + "?" + NAVIGATION_SOURCE_REQUEST_KEY + "=" + navigationSource;
                    }

                    return urlWithNavigationFolder;
                }
            };
            m_addNavigationFolder = LazyMapUtil.decorate(new HashMap<String, String>(), transformer);
        }
        return m_addNavigationFolder;
    }

    /**
     * Each key is a link, relative or absolute; it is made absolute against the current element
     * URI and then passed to the link manager's substituteLinkForUnknownTarget.
     */
    public Map<String, String> getLink() {
        if (m_link == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String link = obj.toString();

                    // For example, with the element URI "/system/modules/m/elements/box.jsp", the
                    // key "img/a.png" resolves to "/system/modules/m/elements/img/a.png" before
                    // substitution.
                    return OpenCms.getLinkManager().substituteLinkForUnknownTarget(
                            cmsJspActionElementDelegate.getCmsObject(),
                            CmsLinkManager.getAbsoluteUri(link, currentElementUri));
                }
            };
            m_link = LazyMapUtil.decorate(new HashMap<String, String>(), transformer);
        }
        return m_link;
    }

    /**
     * Works like getAddNavigationSource, but appends layoutConfig with the encoded value of
     * getLayoutConfigPath.
     */
    public Map<String, String> getAddLayoutConfig() {
        if (m_addLayoutConfigPath == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String url = obj.toString();

                    String layoutConfigPath = encodeParameterValue(getLayoutConfigPath());

                    String urlWithLayoutConfig = null;

                    // With a null layout config path, encodeParameterValue returns null, so the
                    // appended parameter reads "layoutConfig=null".
                    if (url.contains("?")) {
                        urlWithLayoutConfig = url + "&" + LAYOUT_CONFIG_REQUEST_KEY + "=" + layoutConfigPath;
                    } else {
                        urlWithLayoutConfig = url + "?" + LAYOUT_CONFIG_REQUEST_KEY + "=" + layoutConfigPath;
                    }

                    return urlWithLayoutConfig;
                }
            };
            m_addLayoutConfigPath = LazyMapUtil.decorate(new HashMap<String, String>(), transformer);
        }
        return m_addLayoutConfigPath;
    }

    /**
     * Encodes with the request context's encoding, not with the property-based encoding returned
     * by getEncoding; null passes through as null.
     */
    private String encodeParameterValue(String value) {
        if (value == null) {
            return null;
        }
        return CmsEncoder.encode(value, getRequestContext().getEncoding());
    }

    /**
     * The path level of the navigation source, compared with the requested level keys in
     * getNavigationLevels.
     */
    protected int getCurrentPosition() {
        return CmsResource.getPathLevel(getNavigationSource());
    }

    /**
     * Keys are navigation levels converted to int by LazyMapUtil.getInteger; values are the
     * navigation entries of that level for the folder of the navigation source.
     */
    public Map<Object, List<CmsJspNavElement>> getNavigationLevels() {
        if (m_navigationLevels == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    List<CmsJspNavElement> navigationLevel = null;

                    int intValue = LazyMapUtil.getInteger(obj);

                    int currentPosition = getCurrentPosition();

                    // A level deeper than the current position has no entries. For example, at
                    // position 2, keys 0, 1 and 2 read navigation and key 3 gives an empty list.
                    if (currentPosition < intValue) {
                        navigationLevel = Collections.emptyList();
                    } else {
                        // Uses the folder of the navigation source, so a file source such as
                        // "/a/b/index.html" reads navigation for "/a/b/".
                        navigationLevel = cmsJspActionElementDelegate.getNavigation().getNavigationForFolder(
                                CmsResource.getFolderPath(getNavigationSource()), intValue);
                    }

                    return navigationLevel;
                }
            };
            m_navigationLevels = LazyMapUtil.decorate(new HashMap<Object, List<CmsJspNavElement>>(), transformer);
        }
        return m_navigationLevels;
    }

    /**
     * Keys are start folders; each value is the full site navigation below that folder, with -1
     * passed as the level limit.
     */
    public Map<String, List<CmsJspNavElement>> getSiteNavigations() {
        if (m_siteNavigations == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String startFolder = obj.toString();

                    List<CmsJspNavElement> siteNavigation = null;
                    if (startFolder != null) {
                        siteNavigation = cmsJspActionElementDelegate.getNavigation().getSiteNavigation(startFolder, -1);
                    }
                    return siteNavigation;
                }
            };
            m_siteNavigations = LazyMapUtil.decorate(new HashMap<String, List<CmsJspNavElement>>(), transformer);
        }
        return m_siteNavigations;
    }

    /**
     * Keys are folder paths used as given, without resolving against the element URI; a failed
     * read is logged and gives null instead of throwing into the JSP.
     */
    public Map<String, List<CmsResource>> getChildFolders() {
        if (m_childFolders == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String folderName = obj.toString();

                    try {

                        if (folderName == null) {
                            return null;
                        }

                        return cmsJspActionElementDelegate.getCmsObject().getSubFolders(folderName);
                    } catch (Exception e) {
                        LOG.error("Error get SubFolder from Folder:" + folderName);
                        LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                                cmsJspActionElementDelegate.getRequest());
                        return null;
                    }
                }
            };
            m_childFolders = LazyMapUtil.decorate(new HashMap<String, List<CmsResource>>(), transformer);
        }
        return m_childFolders;
    }

    /**
     * Same lookup as getChildFolders, but each value lists the subfolders' site-relative paths,
     * built by getResourcePaths.
     */
    public Map<String, List<String>> getChildFoldersPath() {
        if (m_childFoldersPath == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String folderName = obj.toString();

                    try {

                        if (folderName == null) {
                            return null;
                        }

                        final List<CmsResource> folders = cmsJspActionElementDelegate.getCmsObject().getSubFolders(
                                folderName);

                        return getResourcePaths(folders);
                    } catch (Exception e) {
                        LOG.error("Error get SubFolder from Folder:" + folderName);
                        LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                                cmsJspActionElementDelegate.getRequest());
                        return null;
                    }
                }
            };

            m_childFoldersPath = LazyMapUtil.decorate(new HashMap<String, List<String>>(), transformer);
        }
        return m_childFoldersPath;
    }

    /**
     * Keys are file paths resolved against the element URI; the value is the resource type
     * registered for the resource's type id.
     */
    public Map<String, I_CmsResourceType> getResourceTypes() {
        if (m_resourceTypes == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String fileName = obj.toString();

                    I_CmsResourceType resourceType = null;

                    try {
                        if (fileName != null) {
                            CmsResource resource = cmsJspActionElementDelegate
                                    .getCmsObject()
                                    .readResource(CmsLinkManager.getAbsoluteUri(fileName, currentElementUri));

                            resourceType = OpenCms.getResourceManager().getResourceType(resource.getTypeId());
                        }

                    } catch (CmsVfsResourceNotFoundException e) {
                        LoggingHelper.logCmsVfsResourceNotFoundException(cmsJspActionElementDelegate.getCmsObject(), e,
                                cmsJspActionElementDelegate.getRequest(), fileName);
                    } catch (Exception e) {
                        LOG.error("Error get ResourceType from " + fileName);
                        LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                                cmsJspActionElementDelegate.getRequest());
                        return null;
                    }

                    return resourceType;
                }
            };
            m_resourceTypes = LazyMapUtil.decorate(new HashMap<String, I_CmsResourceType>(), transformer);
        }
        return m_resourceTypes;
    }

    /**
     * Property map of the page URI, taken from getFileProperty; it is null if reading the
     * properties failed.
     */
    public Map<String, CmsProperty> getProperty() {
        return getFileProperty().get(getRequestContext().getUri());
    }

    /**
     * Keys are file paths resolved against the element URI; each value maps property names to
     * property objects. The true flag searches parent folders, so inherited properties are
     * included.
     */
    public Map<String, Map<String, CmsProperty>> getFileProperty() {
        if (m_fileProperty == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String fileName = obj.toString();

                    // A null key never reaches the transformer, so each successful read yields a
                    // map, which may be empty.
                    Map<String, CmsProperty> fileProperty = new HashMap<String, CmsProperty>();
                    try {
                        if (fileName != null) {

                            final List<CmsProperty> properties = cmsJspActionElementDelegate.getCmsObject()
                                    .readPropertyObjects(
                                            CmsLinkManager.getAbsoluteUri(fileName, currentElementUri), true);

                            for (CmsProperty property : properties) {
                                fileProperty.put(property.getName(), property);
                            }
                        }

                        return fileProperty;
                    } catch (Exception e) {
                        LOG.error("Error get Propeties from " + fileName);
                        LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                                cmsJspActionElementDelegate.getRequest());
                        return null;
                    }
                }
            };
            m_fileProperty = LazyMapUtil
                    .decorate(
                            new HashMap<String, Map<String, CmsProperty>>(), transformer);
        }
        return m_fileProperty;
    }

    /**
     * Keys are file paths resolved against the element URI; the value is the resource id, not the
     * structure id, as a string, or null when reading fails.
     */
    public Map<String, String> getFileUUID() {
        if (m_fileUUID == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String fileName = obj.toString();

                    try {

                        return cmsJspActionElementDelegate.getCmsObject()
                                .readResource(
                                        CmsLinkManager.getAbsoluteUri(fileName, currentElementUri))
                                .getResourceId()
                                .toString();
                    } catch (CmsVfsResourceNotFoundException e) {
                        LoggingHelper.logCmsVfsResourceNotFoundException(cmsJspActionElementDelegate.getCmsObject(), e,
                                cmsJspActionElementDelegate.getRequest(), fileName);
                        return null;
                    } catch (Exception e) {
                        LOG.error("error get getResourceUUID from File:" + fileName);
                        LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                                cmsJspActionElementDelegate.getRequest());
                        return null;
                    }
                }
            };
            m_fileUUID = LazyMapUtil.decorate(new HashMap<String, String>(), transformer);
        }
        return m_fileUUID;
    }

    /**
     * Another name for getFileUUID; both return the same map.
     */
    public Map<String, String> getResourceUUID() {
        return getFileUUID();
    }

    /**
     * Content of the page URI from the file content cache; the first result is kept in m_content
     * for later calls.
     */
    public Map<String, Object> getContent() {
        if (m_content == null) {
            m_content = getFileContent().get(getRequestContext().getUri());
        }
        return m_content;
    }

    /**
     * Returns null when the page has no non-empty template property, when the template's type
     * cannot be found, or when that type is a JSP, so only non-JSP templates are loaded as
     * content. Null results are not kept, so these checks run again on each call.
     */
    public Map<String, Object> getTemplate() {
        if (m_template == null) {
            // check if this content has a template
            CmsProperty templateProperty = getProperty().get("template");
            if (templateProperty == null || CmsStringUtil.isEmpty(templateProperty.getValue())) {
                return null;
            }
            String templateUri = templateProperty.getValue();
            // check if this template is a xml or jsp template
            I_CmsResourceType templateType = getResourceTypes().get(templateUri);
            if (templateType == null
                    || CmsStringUtil.isEmpty(templateType.getTypeName())
                    || "jsp".equals(templateType.getTypeName())) {
                return null;
            }

            m_template = getFileContent().get(templateUri);
        }
        return m_template;

    }

    /**
     * The request parameter takes precedence over the LayoutConfig property, which is searched up
     * the folder tree. Any failure leaves the path null, and a null path is not kept, so the next
     * call tries again.
     */
    public String getLayoutConfigPath() {
        if (m_layoutConfigPath == null) {
            try {
                m_layoutConfigPath = cmsJspActionElementDelegate.getRequest().getParameter(LAYOUT_CONFIG_REQUEST_KEY);

                if (m_layoutConfigPath == null) {
                    m_layoutConfigPath = cmsJspActionElementDelegate
                            .getCmsObject()
                            .readPropertyObject(getRequestContext().getUri(), LAYOUT_CONFIG_OPENCMS_PARAM, true)
                            .getValue();
                }

            } catch (Exception e) {
                LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                        cmsJspActionElementDelegate.getRequest());
                m_layoutConfigPath = null;
            }
        }
        return m_layoutConfigPath;
    }

    /**
     * Loads the layout config file through the same content cache as page content; the first
     * result is kept, including null.
     */
    public Map<String, Object> getLayoutConfig() {
        if (m_layoutConfig == null) {
            m_layoutConfig = getFileContent().get(getLayoutConfigPath());
        }
        return m_layoutConfig;
    }

    /**
     * A null argument is ignored, so the path already set, or one read later, stays in place.
     */
    public void setLayoutConfigPath(String layoutConfigPath) {
        if (layoutConfigPath != null) {
            m_layoutConfigPath = layoutConfigPath;
        }
    }

    /**
     * Keys are file paths resolved against the element URI; the value is the file's raw contents
     * as a string, or null when the read fails.
     */
    public Map<String, String> getExternalLink() {
        if (m_externalLink == null) {
            final Transformer transformer = new Transformer() {
                public Object transform(Object obj) {
                    if (obj == null) {
                        return null;
                    }

                    String resourcePath = obj.toString();

                    CmsFile file;
                    try {
                        file = cmsJspActionElementDelegate.getCmsObject().readFile(
                                CmsLinkManager.getAbsoluteUri(resourcePath, currentElementUri));
                    } catch (final Exception e) {
                        LOG.error("Error Reading Content from External Link: " + resourcePath);
                        LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                                cmsJspActionElementDelegate.getRequest());
                        return null;
                    }

                    if (file == null) {
                        return null;
                    }

                    return new String(file.getContents());
                }
            };
            m_externalLink = LazyMapUtil.decorate(new HashMap<String, String>(), transformer);
        }
        return m_externalLink;
    }

    /**
     * Created on first use with the CMS object, this handler and the request, and kept for the
     * rest of the request, so every content lookup shares one cache.
     */
    public Map<String, Map<String, Object>> getFileContent() {
        if (m_fileContent == null) {
            m_fileContent = XmlContentTypsUtil.getNewContentCache(cmsJspActionElementDelegate.getCmsObject(),
                    // hier
                    // wird
                    // kurzzeitig
                    // "this"
                    // herumgereicht
                    // und
                    // hoffentlich
                    // nicht
                    // leaked
                    this, cmsJspActionElementDelegate.getRequest());
        }
        return m_fileContent;
    }

    /**
     * Double-checked lookup: the unsynchronized read serves the common case, and the second read
     * inside the lock stops two threads from both building the map for the same class.
     */
    public Map<String, Object> getConst() {

        Map<String, Object> constants = m_constants.get(this.getClass().getName());
        if (constants == null) {
            synchronized (m_constants) {
                constants = m_constants.get(this.getClass().getName());
                if (constants == null) {
                    constants = getConstantsMap(this.getClass());
                    m_constants.put(this.getClass().getName(), constants);
                }
            }
        }
        return constants;
    }

    /**
     * getFields returns public fields, including inherited ones, and the loop keeps those that are
     * also static and final, read with a null instance. The map is wrapped as unmodifiable because
     * it is shared across threads.
     */
    private static Map<String, Object> getConstantsMap(Class<?> clazz) {
        Map<String, Object> result = new HashMap<String, Object>();
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            int modifier = field.getModifiers();
            if (Modifier.isPublic(modifier) && Modifier.isStatic(modifier) && Modifier.isFinal(modifier)) {
                try {
                    result.put(field.getName(), field.get(null));
                } catch (IllegalAccessException e) {
                    // field is inaccessible
                }
            }
        }
        return Collections.unmodifiableMap(result);
    }

    // HELPER -----------------------------------

    protected List<CmsResource> getResources(final String path, final String resourcetype) {
        // Looks up the type by name, then reads the resources under the path filtered to that type
        // id; either failure is logged and gives null.
        final I_CmsResourceType type;
        try {
            type = OpenCms.getResourceManager().getResourceType(resourcetype);
        } catch (Exception e) {
            LOG.error("Error Load the ResourceType: " + resourcetype);
            LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                    cmsJspActionElementDelegate.getRequest());
            return null;
        }
        try {

            return cmsJspActionElementDelegate.getCmsObject().readResources(
                    path,
                    CmsResourceFilter.DEFAULT.addRequireType(type.getTypeId()));
        } catch (Exception e) {
            LOG.error("Error getting Resources from Path: " + path + " (" + resourcetype + ")");
            LoggingHelper.logUnknownException(cmsJspActionElementDelegate.getCmsObject(), e,
                    cmsJspActionElementDelegate.getRequest());
            return null;
        }
    }

    /**
     * Strips the current site root from each root path; for a null input it returns an empty list,
     * not null.
     */
    protected List<String> getResourcePaths(final List<CmsResource> resources) {

        final List<String> resourcePaths = new ArrayList<String>();
        if (resources == null) {
            return resourcePaths;
        }

        for (CmsResource resource : resources) {
            resourcePaths.add(cmsJspActionElementDelegate.getCmsObject().getRequestContext()
                    .removeSiteRoot(resource.getRootPath()));
        }

        return resourcePaths;

    }

    /**
     * Reads the content-encoding property of the current resource, searching parent folders, and
     * falls back to the system default encoding.
     */
    public String getEncoding() {
        return cmsJspActionElementDelegate.property("content-encoding", "search",
                OpenCms.getSystemInfo().getDefaultEncoding());
    }

    /**
     * A new random UUID on every call, so the same template can create several distinct ids in one
     * request.
     */
    public String getNewUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Built once per handler and kept, so all URI, encoding and locale reads share one wrapper
     * around the delegate's request context.
     */
    public I_RequestContext getRequestContext() {
        if (this.requestContext == null) {
            requestContext = new RequestContextImpl(cmsJspActionElementDelegate);
        }
        return requestContext;
    }

    /**
     * Exposes a fixed set of read-only values from the OpenCms request context through
     * I_RequestContext; every method reads the live context on each call.
     */
    private static class RequestContextImpl implements I_RequestContext {

        private CmsJspActionElement cmsJspActionElementDelegate;

        public RequestContextImpl(CmsJspActionElement cmsJspActionElementDelegate) {
            super();
            this.cmsJspActionElementDelegate = cmsJspActionElementDelegate;
        }

        public String getEncoding() {
            return cmsJspActionElementDelegate.getRequestContext().getEncoding();
        }

        public String getFolderUri() {
            return cmsJspActionElementDelegate.getRequestContext().getFolderUri();
        }

        public Locale getLocale() {
            return cmsJspActionElementDelegate.getRequestContext().getLocale();
        }

        public String getRemoteAddress() {
            return cmsJspActionElementDelegate.getRequestContext().getRemoteAddress();
        }

        public long getRequestTime() {
            return cmsJspActionElementDelegate.getRequestContext().getRequestTime();
        }

        public String getSiteRoot() {
            return cmsJspActionElementDelegate.getRequestContext().getSiteRoot();
        }

        /**
         * This is the page URI used for the navigation source, page properties, page content and
         * the layout config property search.
         */
        public String getUri() {
            return cmsJspActionElementDelegate.getRequestContext().getUri();
        }
    }
}
