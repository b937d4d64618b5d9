/*
 * Checks that a CmsContentController can be stored on a request, read back and removed, and that
 * its mapped file-content view answers EL emptiness checks. getController gives null both before a
 * controller is set and after it is removed. The mapped content view is queried by resource path:
 * a path present in the imported xmlcontent data is expected to be non-empty and an unknown path
 * empty.
 */
package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.templatehelper.AbstractTemplateHelperTestCase;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.Test;

import org.opencms.jsp.CmsJspActionElement;

public class TestCmsContentController extends AbstractTemplateHelperTestCase {

    /**
     * Constructor for TestCmsContentController.
     * 
     * @param name the name of the test
     */
    public TestCmsContentController(final String name) {
        super(name);
    }

    public static Test suite() {
        return createSuite(TestCmsContentController.class, "../../../src/test/config/imports/xmlcontent", "/");
    }

    public void testSetGetController() throws Exception {
        CmsJspActionElement jspActionElement = createCmsJspActionElement("/testPage.xml");

        HttpServletRequest request = jspActionElement.getRequest();
        HttpServletResponse response = jspActionElement.getResponse();

        CmsContentController controller;
        controller = CmsContentController.getController(request);
        // A freshly created request carries no controller yet.
        assertNull(controller);

        // Removing when nothing is stored must not fail, since this call runs before any
        // controller is set.
        CmsContentController.removeController(request);
        controller = new CmsContentController(getCmsObject(), request, response);
        CmsContentController.setController(request, controller);

        controller = CmsContentController.getController(request);
        assertNotNull(controller);

        CmsContentController.removeController(request);
        controller = CmsContentController.getController(request);
        assertNull(controller);
    }

    public void testMappedFileContent() throws Exception {
        String filePath = "/testPage.xml";
        CmsContentController controller = createMockController(filePath);

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("fileContent", controller.getMappedFileContent());

        // The EL test runs against the map: /testPage.xml is expected to resolve to content, while
        // /nichtVorhanden.xml is expected to resolve to an empty value.
        assertTrue("${not empty fileContent['/testPage.xml']}", context);
        assertTrue("${empty fileContent['/nichtVorhanden.xml']}", context);
    }
}
