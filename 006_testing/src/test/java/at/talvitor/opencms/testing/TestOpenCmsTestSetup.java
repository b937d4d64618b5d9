/*
 * Boots the host with the simple fixture folder imported and checks the helpers of the test base.
 * It covers project, site and publish state after the import, action elements with their flex
 * controller and parameters, request stubs whose header names ignore case, expression language
 * assertions, and class path and temp file helpers.
 */
package at.talvitor.opencms.testing;

import at.talvitor.opencms.testing.servlet.ServletRequestFactory;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import junit.framework.Test;

import org.apache.commons.io.FileUtils;
import org.opencms.file.CmsProject;
import org.opencms.flex.CmsFlexController;
import org.opencms.jsp.CmsJspActionElement;

/**
 * A suite on the real host: boot, import of the fixture folder, and the helpers of the test base.
 */
public class TestOpenCmsTestSetup extends AbstractOpenCmsTestCase {

    public TestOpenCmsTestSetup(final String name) {
        super(name);
    }

    public static Test suite() {
        return createSuite(TestOpenCmsTestSetup.class, "../../../src/test/config/imports/simple", "/");
    }

    public void testImportedFilesAreReadableAndPublished() throws Exception {
        assertEquals("hello", new String(getCmsObject().readFile("/folder1/hello.txt").getContents(), "UTF-8"));
        // After setup the shared CmsObject works offline in the default site.
        assertEquals("Offline", getCmsObject().getRequestContext().currentProject().getName());
        assertEquals("/sites/default", getCmsObject().getRequestContext().getSiteRoot());
        // publishing after the import put the file online as well
        getCmsObject().getRequestContext().setCurrentProject(getCmsObject().readProject(CmsProject.ONLINE_PROJECT_ID));
        try {
            assertTrue(getCmsObject().existsResource("/folder1/hello.txt"));
        } finally {
            getCmsObject().getRequestContext().setCurrentProject(getCmsObject().readProject("Offline"));
        }
    }

    public void testActionElementCarriesControllerAndParameters() throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("p", new String[] {"1", "2"});
        CmsJspActionElement element = CmsJspActionElementFactory.createCmsJspActionElement("/folder1/hello.txt", params,
            "Admin", "admin");
        assertEquals("/folder1/hello.txt", element.getRequestContext().getUri());
        // The action element's request must carry a flex controller, or host code that looks one
        // up from the request fails.
        assertNotNull(CmsFlexController.getController(element.getRequest()));
        assertEquals("1", element.getRequest().getParameter("p"));
        assertEquals(2, element.getRequest().getParameterValues("p").length);
    }

    public void testRequestHeadersIgnoreCase() {
        // Header names ignore case, so both adds go under one name: the first value, a, comes back
        // for a single lookup, and both values come back for a listing.
        HttpServletRequest request = new ServletRequestFactory.Builder().addHeader("X-Test", "a").addHeader("x-test", "b")
            .build();
        assertEquals("a", request.getHeader("X-TEST"));
        assertEquals(2, Collections.list(request.getHeaders("x-Test")).size());
        assertNull(request.getHeader("missing"));
        // A header that is missing gives null for one value and an empty enumeration for all of
        // them.
        assertFalse(request.getHeaders("missing").hasMoreElements());
    }

    public void testExpressionAssertions() throws Exception {
        Map<String, Object> inner = new HashMap<String, Object>();
        inner.put("c", "d");
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("a", Collections.singletonMap("b", inner));
        context.put("n", Integer.valueOf(3));
        assertExpression("d", "${a.b['c']}", context);
        // Expressions are evaluated against the Map; n is 3, so "n > 2" is true, and a is a
        // non-empty Map, so "empty a" is false.
        assertTrue("${n > 2}", context);
        assertFalse("${empty a}", context);
        // The line break between the two results is removed before comparing, so "d\n3" matches
        // "d3".
        assertExpressionWithoutLineendings("d3", "${a.b.c}\n${n}", context);
    }

    public void testClasspathAndFileHelpers() throws Exception {
        assertEquals("from the class path", readStringFromClasspath("fixture.txt"));
        writeStringToFile("written", "helper.txt");
        // The helper writes into the test's temp folder, so the file is read back from there as
        // UTF-8.
        assertEquals("written", FileUtils.readFileToString(new File(getTestTempFolder(), "helper.txt"), "UTF-8"));
    }
}
