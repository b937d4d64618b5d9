/*
 * Runs the velocity module inside a booted host that has a fixture folder imported, and checks it
 * end to end. The module start registers the context object factories, and strings and stored
 * templates render through CmsVelocity. Edits and publishing reach the engine after its one-second
 * check for changes. The servlet, direct edit and velocity context objects write the expected
 * text. Most tests use the shared offline CmsObject from the test base. Tests that need a request
 * build an action element through CmsJspActionElementFactory and pass its CmsObject, request and
 * response on to the render.
 */
package at.talvitor.opencms.modules.velocity;

import at.talvitor.opencms.modules.templatehelper.CmsVelocityTemplateHelper;
import at.talvitor.opencms.modules.velocity.contextobjects.DirectEditContextObject;
import at.talvitor.opencms.modules.velocity.contextobjects.ServletContextObject;
import at.talvitor.opencms.modules.velocity.contextobjects.VelocityContextObject;
import at.talvitor.opencms.modules.velocity.impl.VelocityConfiguration;
import at.talvitor.opencms.testing.AbstractOpenCmsTestCase;
import at.talvitor.opencms.testing.CmsJspActionElementFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Test;

import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProject;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.main.OpenCms;

/**
 * The velocity module as the host starts it: configuration, rendering and its context objects.
 */
public class TestCmsVelocity extends AbstractOpenCmsTestCase {

    public TestCmsVelocity(final String name) {
        super(name);
    }

    public static Test suite() {
        // Every test runs against a host that has the velocity fixture folder imported; the path
        // is relative, so the suite depends on the working directory it is started from.
        return createSuite(TestCmsVelocity.class, "../../../src/test/config/imports/velocity", "/");
    }

    /**
     * Builds a fresh context that holds only "name", so context("n") turns a template such as
     * "Hello $name" into "Hello n".
     */
    private VelocityContext context(final String name) {
        VelocityContext context = new VelocityContext();
        context.put("name", name);
        return context;
    }

    public void testModuleStartReadsContextObjectConfiguration() {
        assertTrue(OpenCms.getModuleManager().hasModule("at.talvitor.opencms.modules.velocity"));
        assertTrue(CmsVelocity.getAvailableFactoryClasses().contains(VelocityContextObject.Factory.class));
        assertTrue(CmsVelocity.getAvailableFactoryClasses().contains(ServletContextObject.Factory.class));
        assertTrue(CmsVelocity.getAvailableFactoryClasses().contains(DirectEditContextObject.Factory.class));
        assertTrue(CmsVelocity.getAvailableFactoryClasses().contains(CmsVelocityTemplateHelper.Factory.class));
        // an invalid factory class is skipped
        VelocityConfiguration config = new VelocityConfiguration();
        // A class name that cannot be loaded and a loadable class that is not a factory (String)
        // are both dropped, which leaves the config list empty.
        config.addVelocityContextObject("none", "no.such.Factory");
        config.addVelocityContextObject("string", String.class.getName());
        assertTrue(config.getContextObjectConfigs().isEmpty());
    }

    public void testProcessStringWithoutRequest() {
        // Without a request the servlet object is not in the context, so the #if takes its else
        // branch; the two spaces come from the blank before #if and the one after #else.
        assertEquals("VelocityContextObject n  no servlet", CmsVelocity.processString(getCmsObject(), context("n"),
            "$velocity.class.simpleName $name #if($servlet)servlet#else no servlet#end"));
        // A template that does not parse yields null instead of throwing.
        assertNull(CmsVelocity.processString(getCmsObject(), context("n"), "#if("));
    }

    public void testProcessCmsResourceSeesModifications() throws Exception {
        assertEquals("Hello n", CmsVelocity.processCmsResource(getCmsObject(), context("n"), "/templates/hello.vm"));
        CmsFile file = getCmsObject().readFile("/templates/hello.vm");
        getCmsObject().lockResource("/templates/hello.vm");
        // The umlaut is stored as UTF-8 bytes, so the expected text only matches if the resource
        // is read back in that encoding.
        file.setContents("Changed \u00e4 $name".getBytes("UTF-8"));
        getCmsObject().writeFile(file);
        // the engine checks its repository for changes once a second
        Thread.sleep(1100);
        // The shared CmsObject works in the offline project, so the written change shows here
        // without a publish.
        assertEquals("Changed \u00e4 n", CmsVelocity.processCmsResource(getCmsObject(), context("n"), "/templates/hello.vm"));
        getCmsObject().unlockResource("/templates/hello.vm");
    }

    public void testIncludeWithCallersContextAndWithParams() {
        // With the caller's context, $name renders as n and no parameter is set; with parameters,
        // b appears and $name stays as written, which is how Velocity prints an undefined
        // reference.
        assertEquals("[n|]/[$name|b]", CmsVelocity.processCmsResource(getCmsObject(), context("n"), "/templates/include.vm"));
    }

    public void testServletObjectReadsTheRequest() throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("p", new String[] {"1", "2"});
        CmsJspActionElement element = CmsJspActionElementFactory.createCmsJspActionElement("/templates/servlet.vm", params,
            "Admin", "admin");
        // The attribute is set before rendering, and the servlet object builds its scope maps when
        // they are asked for, so requestValue shows up.
        element.getRequest().setAttribute("attr", "requestValue");
        // The header x-h is never set, so the lookup gives null and Velocity prints the reference
        // text as written; "1 2" are the two values of p in order, and the URI closes the line.
        assertEquals("1 2 $servlet.header.get(\"x-h\") requestValue /templates/servlet.vm", CmsVelocity.processCmsResource(
            element.getCmsObject(), new VelocityContext(), "/templates/servlet.vm", element.getRequest(),
            element.getResponse()));
    }

    public void testDirectEditStaysBalanced() throws Exception {
        CmsJspActionElement element = CmsJspActionElementFactory.createCmsJspActionElement("/templates/hello.vm", "Admin",
            "admin");
        DirectEditContextObject directEdit = new DirectEditContextObject.Factory().create(new VelocityContext(),
            element.getRequest(), element.getResponse());
        // the request logged in online: nothing to edit
        assertEquals("", directEdit.getEditable() + directEdit.getStart() + directEdit.getEnd());
        // The project is switched on the element's own CmsObject after the direct edit object was
        // created, and the next calls already act offline.
        element.getCmsObject().getRequestContext().setCurrentProject(getCmsObject().readProject("Offline"));
        // offline, the first editable writes the host's direct edit includes, once a page
        assertEquals("<!-- stand-in for the workplace's direct edit includes -->", directEdit.getEditable());
        assertEquals("", directEdit.getEditable());
        // a plain file is not direct editable: no box
        assertEquals("", directEdit.getStart() + directEdit.getEnd());
        // These eleven starts plus the one below leave twelve starts open; each returns empty text
        // for a plain file but is still counted.
        for (int i = 0; i < 11; i++) {
            directEdit.getStart();
        }
        assertEquals("", directEdit.getStart());
        // Twelve ends close exactly the twelve open starts, so the following end has no start left
        // and throws.
        for (int i = 0; i < 12; i++) {
            directEdit.getEnd();
        }
        try {
            directEdit.getEnd();
            fail("end without start");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    public void testDirectEditBoxesOfAnXmlPage() throws Exception {
        getCmsObject().createResource("/templates/page.html", OpenCms.getResourceManager().getResourceType("xmlpage")
            .getTypeId());
        getCmsObject().unlockResource("/templates/page.html");
        OpenCms.getPublishManager().publishResource(getCmsObject(), "/templates/page.html");
        // Blocks until the publish queue is done, so the page exists online before the request is
        // built.
        OpenCms.getPublishManager().waitWhileRunning();
        CmsJspActionElement element = CmsJspActionElementFactory.createCmsJspActionElement("/templates/page.html", "Admin",
            "admin");
        element.getCmsObject().getRequestContext().setCurrentProject(getCmsObject().readProject("Offline"));
        DirectEditContextObject directEdit = new DirectEditContextObject.Factory().create(new VelocityContext(),
            element.getRequest(), element.getResponse());
        // The start without arguments boxes the request's own URI.
        String start = directEdit.getStart();
        String end = directEdit.getEnd();
        // start with an element name opens a box that carries the name as a form field value.
        String element1 = directEdit.start("body") + directEdit.getEnd();
        // startXmlContent takes a resource path and boxes that file.
        String xmlContent = directEdit.startXmlContent("/templates/page.html") + directEdit.getEnd();
        assertTrue(start, start.startsWith("<!-- EDIT BLOCK START (ENABLED): /templates/page.html [0] -->"));
        assertTrue(end, end.contains("<!-- EDIT BLOCK END (ENABLED) -->"));
        assertTrue(element1, element1.contains("name=\"elementname\" value=\"body\""));
        assertTrue(xmlContent, xmlContent.startsWith("<!-- EDIT BLOCK START (ENABLED): /templates/page.html"));
        assertTrue(xmlContent, xmlContent.contains("<!-- EDIT BLOCK END (ENABLED) -->"));
    }

    public void testVelocityObjectHelpAndInitContextObject() throws Exception {
        String help = CmsVelocity.processString(getCmsObject(), context("n"), "$velocity.help");
        assertTrue(help, help.contains("${velocity.initContextObject( java.lang.String name"));
        String helpAll = CmsVelocity.processString(getCmsObject(), context("n"), "$velocity.helpAll");
        // helpAll is made of entries, each a header line naming the object and its class followed
        // by its help; cms comes first, and the velocity entry ends with exactly the text of
        // $velocity.help.
        assertTrue(helpAll, helpAll.startsWith("ContextObject 'cms': " + CmsVelocityTemplateHelper.class.getName()));
        assertTrue(helpAll, helpAll.contains("ContextObject 'velocity': " + VelocityContextObject.class.getName() + "\n" + help));
        // the new object is made for the request
        CmsJspActionElement element = CmsJspActionElementFactory.createCmsJspActionElement("/templates/hello.vm", "Admin",
            "admin");
        // Each initContextObject call writes nothing itself: 'more' gets an object from the
        // factory and prints its class name, while the unknown factory leaves 'none' unset, so
        // $none stays as written.
        assertEquals("VelocityContextObject $none", CmsVelocity.processString(element.getCmsObject(), context("n"),
            "$velocity.initContextObject('more', '" + VelocityContextObject.Factory.class.getName() + "')"
                + "$more.class.simpleName $velocity.initContextObject('none', 'no.such.Factory')$none",
            element.getRequest(), element.getResponse()));
    }

    public void testPublishedTemplateRendersOnline() throws Exception {
        CmsFile file = getCmsObject().readFile("/templates/online.vm");
        getCmsObject().lockResource("/templates/online.vm");
        file.setContents("Published $name".getBytes("UTF-8"));
        getCmsObject().writeFile(file);
        getCmsObject().unlockResource("/templates/online.vm");
        // A second CmsObject is used here so that the shared one stays in the offline project.
        CmsObject online = OpenCms.initCmsObject(getCmsObject());
        online.getRequestContext().setCurrentProject(online.readProject(CmsProject.ONLINE_PROJECT_ID));
        // The write went to the offline project only, so online still renders the fixture's old
        // text.
        assertEquals("Online n", CmsVelocity.processCmsResource(online, context("n"), "/templates/online.vm"));
        OpenCms.getPublishManager().publishResource(getCmsObject(), "/templates/online.vm");
        OpenCms.getPublishManager().waitWhileRunning();
        // Waits past the engine's one-second change check so that the published text is loaded.
        Thread.sleep(1100);
        assertEquals("Published n", CmsVelocity.processCmsResource(online, context("n"), "/templates/online.vm"));
    }

    public void testElementAndParamsLiveInTheContext() {
        VelocityContext context = new VelocityContext();
        CmsVelocity.setElement(context, "body");
        Map<String, String[]> params = Collections.singletonMap("a", new String[] {"b"});
        CmsVelocity.setParams(context, params);
        assertEquals("body", CmsVelocity.getElement(context));
        assertSame(params, CmsVelocity.getParams(context));
        // setElement keeps the value in the context itself under "__element", and getParams hands
        // back the very Map that was set.
        assertEquals("body", context.get("__element"));
    }
}
