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
        return createSuite(TestCmsVelocity.class, "../../../src/test/config/imports/velocity", "/");
    }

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
        config.addVelocityContextObject("none", "no.such.Factory");
        config.addVelocityContextObject("string", String.class.getName());
        assertTrue(config.getContextObjectConfigs().isEmpty());
    }

    public void testProcessStringWithoutRequest() {
        assertEquals("VelocityContextObject n  no servlet", CmsVelocity.processString(getCmsObject(), context("n"),
            "$velocity.class.simpleName $name #if($servlet)servlet#else no servlet#end"));
        assertNull(CmsVelocity.processString(getCmsObject(), context("n"), "#if("));
    }

    public void testProcessCmsResourceSeesModifications() throws Exception {
        assertEquals("Hello n", CmsVelocity.processCmsResource(getCmsObject(), context("n"), "/templates/hello.vm"));
        CmsFile file = getCmsObject().readFile("/templates/hello.vm");
        getCmsObject().lockResource("/templates/hello.vm");
        file.setContents("Changed $name".getBytes("UTF-8"));
        getCmsObject().writeFile(file);
        // the engine checks its repository for changes once a second
        Thread.sleep(1100);
        assertEquals("Changed n", CmsVelocity.processCmsResource(getCmsObject(), context("n"), "/templates/hello.vm"));
        getCmsObject().unlockResource("/templates/hello.vm");
    }

    public void testIncludeWithCallersContextAndWithParams() {
        assertEquals("[n|]/[$name|b]", CmsVelocity.processCmsResource(getCmsObject(), context("n"), "/templates/include.vm"));
    }

    public void testServletObjectReadsTheRequest() throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("p", new String[] {"1", "2"});
        CmsJspActionElement element = CmsJspActionElementFactory.createCmsJspActionElement("/templates/servlet.vm", params,
            "Admin", "admin");
        element.getRequest().setAttribute("attr", "requestValue");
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
        element.getCmsObject().getRequestContext().setCurrentProject(getCmsObject().readProject("Offline"));
        // offline, the first editable writes the host's direct edit includes, once a page
        assertEquals("<!-- direct edit includes -->", directEdit.getEditable());
        assertEquals("", directEdit.getEditable());
        // a plain file is not direct editable: no box
        assertEquals("", directEdit.getStart() + directEdit.getEnd());
        for (int i = 0; i < 11; i++) {
            directEdit.getStart();
        }
        assertEquals("", directEdit.getStart());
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

    public void testElementAndParamsLiveInTheContext() {
        VelocityContext context = new VelocityContext();
        CmsVelocity.setElement(context, "body");
        Map<String, String[]> params = Collections.singletonMap("a", new String[] {"b"});
        CmsVelocity.setParams(context, params);
        assertEquals("body", CmsVelocity.getElement(context));
        assertSame(params, CmsVelocity.getParams(context));
        assertEquals("body", context.get("__element"));
    }
}
