/*
 * Runs the template helper module on a host that imported the xmlcontent test data at site root
 * "/". Tests render XML contents through the resource manager and CmsXmlTemplateContentLoader.
 * Some of them point the template property of templatecontent.xsd at Velocity files created on the
 * fly. Others check the maps of CommonsTemplateHandler, the one CmsContentController kept per
 * request, and how DummyModuleAction registers a value type that renders through Velocity. Tests
 * that change the schema property lock the schema first. In finally they restore the default
 * templatecontent.vm and unlock it, because the other tests render with that template.
 */
package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;
import at.talvitor.opencms.modules.templatehelper.util.DummyHtmlVelocityValue;
import at.talvitor.opencms.modules.templatehelper.util.DummyModuleAction;
import at.talvitor.opencms.modules.templatehelper.util.XmlContentTypsUtil;
import at.talvitor.opencms.modules.velocity.impl.ProcessCmsResourceMethodObject;
import at.talvitor.opencms.testing.log4j.InMemmoryAppender;
import at.talvitor.opencms.testing.log4j.Log4jModifier;
import at.talvitor.opencms.testing.servlet.ServletRequestFactory;
import at.talvitor.opencms.testing.servlet.ServletResponseFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import junit.framework.Test;

import org.apache.commons.io.FileUtils;

import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsResource;
import org.opencms.file.types.CmsResourceTypePlain;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.loader.I_CmsResourceLoader;
import org.opencms.main.OpenCms;
import org.opencms.main.OpenCmsCore;
import org.opencms.module.CmsModule;
import org.opencms.test.OpenCmsHost;

/**
 * The template helper module as the host starts it: its loader, the older JSP bean and the content
 * maps that render through Velocity.
 */
public class TestTemplatehelperModule extends AbstractTemplateHelperTestCase {

    /**
     * The module's schema folder; tests also create their Velocity templates and an extra schema
     * here.
     */
    private static final String SCHEMAS = "/system/modules/at.talvitor.opencms.modules.templatehelper/schemas/";

    public TestTemplatehelperModule(final String name) {
        super(name);
    }

    public static Test suite() {
        // Imports the xmlcontent test data from a path relative to the working directory, into the
        // "/" site.
        return createSuite(TestTemplatehelperModule.class, "../../../src/test/config/imports/xmlcontent", "/");
    }

    public void testLoaderRendersTemplateContentThroughTheResourceManager() throws Exception {
        // Counts the loaders of this class across all registered loaders; exactly one must be
        // present.
        int loaders = 0;
        for (I_CmsResourceLoader loader : OpenCms.getResourceManager().getLoaders()) {
            loaders += loader instanceof CmsXmlTemplateContentLoader ? 1 : 0;
        }
        assertEquals(1, loaders);
        CmsResource article = getCmsObject().readResource("/article.xml");
        // article.xml's resource type maps to the loader registered under RESOURCE_LOADER_ID, so
        // both lookups give the same instance.
        assertSame(OpenCms.getResourceManager().getLoader(CmsXmlTemplateContentLoader.RESOURCE_LOADER_ID),
            OpenCms.getResourceManager().getLoader(article));
        // This is the article rendered through the default template; the loader writes nothing but
        // the template's output.
        assertEquals("<html><head><title>An article</title></head>\n<body><h1>An article</h1>\n<p>Article text</p>\n"
            + "</body></html>\n", render("/article.xml"));
    }

    /** Renders a page through the host's resource manager, as a page request does. */
    private String render(final String path) throws Exception {
        // The request's path info and the request context URI are both set to the page path, as a
        // page request would have them.
        HttpServletRequest request = new ServletRequestFactory.Builder().setPathInfo(path).build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        getCmsObject().getRequestContext().setUri(path);
        // loadResource chooses the loader from the resource's type and writes into out, which is
        // then decoded as UTF-8.
        OpenCms.getResourceManager().loadResource(getCmsObject(), getCmsObject().readResource(path), request,
            ServletResponseFactory.createResponse(out));
        return out.toString("UTF-8");
    }

    public void testLoaderLinksAgainstThePageAndWritesNothingWithoutTemplate() throws Exception {
        // The copy sits one folder down, so '../x.xml' in link.vm resolves against /childfolder1/
        // to /x.xml. The link then gets the host's /test-opencms-config/opencms prefix.
        getCmsObject().copyResource("/article.xml", "/childfolder1/article.xml");
        getCmsObject().createResource(SCHEMAS + "link.vm", CmsResourceTypePlain.getStaticTypeId(),
            "$cms.link('../x.xml')".getBytes("UTF-8"), null);
        // Captures the log of ProcessCmsResourceMethodObject so the test can check that the failed
        // rendering was logged.
        InMemmoryAppender log = new InMemmoryAppender();
        Log4jModifier.setAppender(ProcessCmsResourceMethodObject.class, log);
        // The schema is locked once so that setTemplate can write its property several times.
        getCmsObject().lockResource(SCHEMAS + "templatecontent.xsd");
        try {
            setTemplate(SCHEMAS + "link.vm");
            assertEquals("/test-opencms-config/opencms/x.xml", render("/childfolder1/article.xml"));
            setTemplate(SCHEMAS + "missing.vm");
            // With a template that does not exist, the content gives no text and the loader writes
            // an empty body; the failure appears only as a log event.
            assertEquals("", render("/childfolder1/article.xml"));
            assertFalse(log.getLogEvents().isEmpty());
        } finally {
            // Removes the in-memory appender again.
            Log4jModifier.restoreAll();
            setTemplate("/system/modules/at.talvitor.opencms.modules.templatehelper/templates/templatecontent.vm");
            getCmsObject().unlockResource(SCHEMAS + "templatecontent.xsd");
        }
    }

    private void setTemplate(final String template) throws Exception {
        // Writes "template" as the schema's structure property, with no resource value; the
        // content maps read the Velocity template path from it.
        getCmsObject().writePropertyObject(SCHEMAS + "templatecontent.xsd", new CmsProperty("template", template, null));
    }

    public void testCommonsTemplateHandler() throws Exception {
        CmsJspActionElement element = createCmsJspActionElement("/childfolder1/childfolder3/testPage.xml");
        // The handler is built with null as its first argument and with the request and response
        // of a JSP element for the nested test page.
        CommonsTemplateHandler handler = new CommonsTemplateHandler(null, element.getRequest(), element.getResponse());
        assertEquals("ISO-8859-15", handler.getEncoding());
        // The link map resolves paths relative to /childfolder1/childfolder3/testPage.xml, so
        // ../../testPage.xml becomes /testPage.xml with the link prefix.
        assertEquals("/test-opencms-config/opencms/testPage.xml", handler.getLink().get("../../testPage.xml"));
        assertEquals("xmlcontent", handler.getResourceTypes().get("/testContent.xml").getTypeName());
        assertEquals("ISO-8859-15", handler.getProperty().get("content-encoding").getValue());
        // fileProperty is keyed by resource path, here a folder, and then by property name.
        assertEquals("Child Folder 3", handler.getFileProperty().get("/childfolder1/childfolder3/").get("NavText").getValue());
        assertEquals("P3", handler.getFileContent().get("/testContent.xml").get("PhoneID"));
        assertEquals(2, handler.getNavigationLevels().get(1).size());
        // 36 characters is the textual UUID form: 32 hex digits and four hyphens.
        assertEquals(36, handler.getNewUUID().length());
        // the content cache is the request's content controller's map
        assertSame(CmsContentController.getController(element.getRequest()).getMappedFileContent(),
            handler.getFileContent());
    }

    public void testOneContentControllerPerRequest() throws Exception {
        CmsJspActionElement element = createCmsJspActionElement("/testPage.xml");
        CmsContentController controller = CmsContentController.createController(getCmsObject(), element.getRequest(),
            element.getResponse());
        // A second createController for the same request returns the controller already
        // registered, even though it is given a null response.
        assertSame(controller, CmsContentController.createController(getCmsObject(), element.getRequest(), null));
        // After removal, no controller is registered with the request any more.
        CmsContentController.removeController(element.getRequest());
        assertNull(CmsContentController.getController(element.getRequest()));
    }

    public void testNestedContentMapGuardsAgainstRecursion() throws Exception {
        // This template inserts $content, the very content being rendered. The content map must
        // not render that content again, so the reference stays as literal text.
        getCmsObject().createResource(SCHEMAS + "recursive.vm", CmsResourceTypePlain.getStaticTypeId(),
            "A[$content]".getBytes("UTF-8"), null);
        getCmsObject().lockResource(SCHEMAS + "templatecontent.xsd");
        setTemplate(SCHEMAS + "recursive.vm");
        try {
            // offline, where the changed schema property is
            Object content = CmsContentController.createController(getCmsObject()).getMappedFileContent().get("/article.xml");
            assertEquals("A[$content]", content.toString());
        } finally {
            setTemplate("/system/modules/at.talvitor.opencms.modules.templatehelper/templates/templatecontent.vm");
            getCmsObject().unlockResource(SCHEMAS + "templatecontent.xsd");
        }
    }

    public void testDummyModuleActionRegistersTheVelocityTypeOnce() throws Exception {
        // the host's own configuration manager, which writes the installation's opencms-vfs.xml
        Method core = OpenCmsCore.class.getDeclaredMethod("getInstance");
        Method configuration = OpenCmsCore.class.getDeclaredMethod("getConfigurationManager");
        core.setAccessible(true);
        configuration.setAccessible(true);
        CmsConfigurationManager manager = (CmsConfigurationManager) configuration.invoke(core.invoke(null));
        CmsModule module = OpenCms.getModuleManager().getModule("at.talvitor.opencms.modules.templatehelper");
        // The action is initialized twice. Splitting the written opencms-vfs.xml on the class name
        // gives 2 parts only when the name occurs once inside it; for example "a X b" split on X
        // gives "a " and " b".
        new DummyModuleAction().initialize(getCmsObject(), manager, module);
        new DummyModuleAction().initialize(getCmsObject(), manager, module);
        String vfs = FileUtils.readFileToString(new File(OpenCmsHost.TARGET_WEB_INF + "config/opencms-vfs.xml"), "UTF-8");
        assertEquals(2, vfs.split(DummyHtmlVelocityValue.class.getName()).length);
        assertNotNull(OpenCms.getXmlContentTypeManager().getContentType(DummyHtmlVelocityValue.TYPE_NAME));
        // a value of an annotated type renders through Velocity
        getCmsObject().createResource(SCHEMAS + "velocityvalue.xsd", CmsResourceTypePlain.getStaticTypeId(),
            ("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\">"
                + "<xsd:include schemaLocation=\"opencms://opencms-xmlcontent.xsd\"/>"
                + "<xsd:element name=\"Values\" type=\"OpenCmsValues\"/><xsd:complexType name=\"OpenCmsValues\"><xsd:sequence>"
                + "<xsd:element name=\"Value\" type=\"OpenCmsValue\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
                + "</xsd:sequence></xsd:complexType><xsd:complexType name=\"OpenCmsValue\"><xsd:sequence>"
                + "<xsd:element name=\"Text\" type=\"OpenCmsDummyHtmlVelocity\"/></xsd:sequence>"
                + "<xsd:attribute name=\"language\" type=\"OpenCmsLocale\" use=\"required\"/></xsd:complexType></xsd:schema>")
                .getBytes("UTF-8"), null);
        // The Text value holds Velocity source that refers to the request context's URI.
        getCmsObject().createResource("/velocity.xml", OpenCms.getResourceManager().getResourceType("xmlcontent").getTypeId(),
            ("<Values xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"opencms:/"
                + SCHEMAS + "velocityvalue.xsd\"><Value language=\"en\"><Text name=\"Text0\"><links/>"
                + "<content><![CDATA[Rendered for $cms.requestContext.uri]]></content></Text></Value></Values>")
                .getBytes("UTF-8"), null);
        // Setting the URI makes $cms.requestContext.uri render as /velocity.xml.
        getCmsObject().getRequestContext().setUri("/velocity.xml");
        // The English content is turned into a map; converting its Text value to a String renders
        // it through Velocity.
        Map<String, Object> content = XmlContentTypsUtil.getXmlContentLocalAsMap(
            CmsContentController.createController(getCmsObject()), getCmsObject().readFile("/velocity.xml"), Locale.ENGLISH);
        assertEquals("Rendered for /velocity.xml", content.get("Text").toString());
    }
}
