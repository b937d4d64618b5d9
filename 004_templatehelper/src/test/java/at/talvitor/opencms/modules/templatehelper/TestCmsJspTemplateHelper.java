/*
 * JUnit 3 tests that build a CmsJspTemplateHelper for one page of the imported test content and
 * check each of its accessors against that content. Every test first calls createJspTemplateHelper
 * with a page path. That method takes the request and response from a CmsJspActionElement built by
 * the base class and passes them to the helper. Many accessors return a lookup object whose
 * get(...) takes a path, a resource, a class or a level number. The expected values depend on the
 * imported folder tree: childfolder1 holds childfolder3 and childfolder4, and childfolder4 holds
 * childfolder5 and childfolder6, with childfolder2 beside childfolder1. testWriteOutAptHelptext
 * writes a file below src/site/apt/generated.
 */
package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.modules.templatehelper.util.VersionUtil;
import at.talvitor.opencms.testing.lang.ClassTestUtils;
import at.talvitor.opencms.testing.lang.ClasspathTestUtils;
import at.talvitor.opencms.testing.velocity.VelocityTestUtils;
import at.talvitor.opencms.testing.velocity.impl.HelpLinesFormatterApt;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.Test;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsResource;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.jsp.CmsJspNavElement;
import org.opencms.main.CmsException;
import org.opencms.util.CmsDateUtil;

/**
 * Relies on inherited helpers from AbstractTemplateHelperTestCase: createSuite,
 * createCmsJspActionElement, writeStringToFile, readStringFromClasspath and
 * assertEqualsWithoutLineendings.
 */
public class TestCmsJspTemplateHelper extends AbstractTemplateHelperTestCase {

    /**
     * Used only for informational output in a few tests; no assertion depends on what is logged.
     */
    private static final Log LOG = LogFactory.getLog(TestCmsJspTemplateHelper.class);

    /**
     * JUnit 3 name constructor; the suite creates one instance per test method with the method
     * name.
     */
    public TestCmsJspTemplateHelper(String name) {
        super(name);
    }

    public static Test suite() {
        // The import path is relative and the target folder is "/", so every absolute path used
        // below, such as /childfolder1/childfolder3/testPage.xml, assumes the imported content
        // sits directly under the root.
        return createSuite(TestCmsJspTemplateHelper.class, "../../../src/test/config/imports/xmlcontent", "/");
    }

    /**
     * An absolute folder key returns the direct child folders of /system/ as absolute paths. The
     * expected count of three breaks if the test setup installs more system folders.
     */
    public void testChildFolderPathsHappyPath() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/testPage.xml");

        List<String> childs = jspTemplateHelper.getChildFolderPaths().get("/system/");

        // Printing the folders only when the count is wrong makes the following assertEquals
        // failure easy to diagnose.
        if (childs.size() != 3) {
            for (String child : childs) {
                System.out.println("FOUND FOLDER: " + child);
            }
        }

        assertEquals(3, childs.size());

        assertTrue(childs.contains("/system/modules/"));
        assertTrue(childs.contains("/system/orgunits/"));
        // the installation's workplace files
        assertTrue(childs.contains("/system/workplace/"));
    }

    /**
     * A relative key is resolved against the folder of the current page. "../../" from
     * /childfolder1/childfolder3/ climbs two levels to "/", whose children come back as absolute
     * paths.
     */
    public void testChildFolderPathsRelativ() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder3/testPage.xml");

        List<String> childs = jspTemplateHelper.getChildFolderPaths().get("../../");

        if (childs.size() != 2) {
            for (String child : childs) {
                System.out.println("FOUND FOLDER: " + child);
            }
        }

        assertEquals(2, childs.size());

        assertTrue(childs.contains("/childfolder1/"));
        assertTrue(childs.contains("/childfolder2/"));
    }

    public void testGetEncodingDefault() throws Exception {
        // Compare testGetEncodingCustom: the page at the root yields UTF-8, while the page under
        // /childfolder1/childfolder3/ carries a content-encoding property of ISO-8859-15, as the
        // property tests below show.
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("testPage.xml");

        String encoding = jspTemplateHelper.getEncoding();

        assertEquals("UTF-8", encoding);
    }

    public void testGetEncodingCustom() throws Exception {
        // The expected value is the same content-encoding property that
        // testFilePropertyResourcePath reads directly, so getEncoding reflects that property for
        // this page.
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder3/testPage.xml");

        String encoding = jspTemplateHelper.getEncoding();

        assertEquals("ISO-8859-15", encoding);
    }

    /**
     * getFileProperty accepts a CmsResource here and a path string in the next test. Both lookups
     * give a map keyed by property name that holds the same content-encoding value.
     */
    public void testFilePropertyCmsResource() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("testPage.xml");

        // getFileResource turns an absolute path into its CmsResource, which is then used as the
        // lookup key.
        CmsResource resource = jspTemplateHelper.getFileResource().get("/childfolder1/childfolder3/testPage.xml");

        Map<String, CmsProperty> props = jspTemplateHelper.getFileProperty().get(resource);
        assertEquals("ISO-8859-15", props.get("content-encoding").getValue());
    }

    public void testFilePropertyResourcePath() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("testPage.xml");
        Map<String, CmsProperty> props = jspTemplateHelper.getFileProperty().get("/childfolder1/childfolder3/testPage.xml");

        assertEquals("ISO-8859-15", props.get("content-encoding").getValue());
    }

    /**
     * getLink prefixes the resolved site path with the context path and servlet name of the test
     * setup, "/test-opencms-config/opencms".
     */
    public void testLinkAbsolute() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/testPage.xml");

        String link = jspTemplateHelper.getLink().get("/system/");

        assertEquals("/test-opencms-config/opencms/system/", link);
    }

    /**
     * From /childfolder1/childfolder3/, "../../testPage.xml" resolves to /testPage.xml before the
     * prefix is added.
     */
    public void testLinkRelativ1() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder3/testPage.xml");

        String link = jspTemplateHelper.getLink().get("../../testPage.xml");

        assertEquals("/test-opencms-config/opencms/testPage.xml", link);
    }

    /**
     * From /childfolder2/, ".." reaches "/", and the rest of the path then descends into
     * childfolder1/childfolder3.
     */
    public void testLinkRelativ2() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");

        String link = jspTemplateHelper.getLink().get("../childfolder1/childfolder3/testPage.xml");

        assertEquals("/test-opencms-config/opencms/childfolder1/childfolder3/testPage.xml", link);
    }

    /**
     * A URL that already has a scheme is returned unchanged rather than being prefixed.
     */
    public void testLinkExternal() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");

        String link = jspTemplateHelper.getLink().get("http://www.google.at");

        assertEquals("http://www.google.at", link);
    }

    /**
     * getOnlineLink yields the same path as getLink but adds scheme, host and port in front.
     */
    public void testOnlineLinkAbsolute() throws Exception {
        LOG.info("start testOnlineLinkAbsolute");
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/testPage.xml");

        String link = jspTemplateHelper.getOnlineLink().get("/system/");

        assertEquals("http://localhost:8080/test-opencms-config/opencms/system/", link);
    }

    /**
     * Relative resolution behaves as in testLinkRelativ1; only the server part is added.
     */
    public void testOnlineLinkRelativ1() throws Exception {
        LOG.info("start testOnlineLinkRelativ1");
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder3/testPage.xml");

        String link = jspTemplateHelper.getOnlineLink().get("../../testPage.xml");

        assertEquals("http://localhost:8080/test-opencms-config/opencms/testPage.xml", link);
    }

    /**
     * Folder depth: "../../testPage.xml" resolves to /testPage.xml and gives 0. A file in
     * /childfolder1/childfolder3/ and that folder itself both give 2, so a file shares the level
     * of its parent folder. "/" gives 0, and null gives the sentinel -1.
     */
    public void testFilePathLevel() throws Exception {
        LOG.info("start testFilePathLevel");
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder3/testPage.xml");

        assertEquals(0, jspTemplateHelper.getFilePathLevel().get("../../testPage.xml").intValue());
        assertEquals(2, jspTemplateHelper.getFilePathLevel().get("/childfolder1/childfolder3/testPage.xml").intValue());
        assertEquals(2, jspTemplateHelper.getFilePathLevel().get("/childfolder1/childfolder3/").intValue());
        assertEquals(0, jspTemplateHelper.getFilePathLevel().get("/").intValue());
        assertEquals(-1, jspTemplateHelper.getFilePathLevel().get(null).intValue());
    }

    /**
     * Without an argument the level is that of the current page, matching getFilePathLevel for the
     * same path.
     */
    public void testPathLevel() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder3/testPage.xml");

        assertEquals(2, jspTemplateHelper.getPathLevel());
    }

    /**
     * The relative path is resolved from /childfolder2/. Each testPage.xml in the fixture has the
     * type xmlpage, and testContent.xml at the root has the type xmlcontent.
     */
    public void testResourceTypeReleativ1() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");
        I_CmsResourceType resourceType = jspTemplateHelper.getFileResourceType().get("../childfolder1/childfolder3/testPage.xml");

        assertEquals("xmlpage", resourceType.getTypeName());
    }

    public void testResourceTypeReleativ2() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");
        I_CmsResourceType resourceType = jspTemplateHelper.getFileResourceType().get("../testContent.xml");

        assertEquals("xmlcontent", resourceType.getTypeName());
    }

    /**
     * getResource is the CmsResource of the current page. Its last modification time comes from
     * the import fixture and is compared after formatting as an HTTP header date.
     */
    public void testResource() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");
        CmsResource resource = jspTemplateHelper.getResource();

        assertEquals("Thu, 02 Nov 2006 12:47:11 GMT", CmsDateUtil.getHeaderDate(resource.getDateLastModified()).toString());
    }

    public void testResourceTypeAbsolute() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");
        I_CmsResourceType resourceType = jspTemplateHelper.getFileResourceType().get("/testContent.xml");

        assertEquals("xmlcontent", resourceType.getTypeName());
    }

    /**
     * The help text must hold exactly one line per public method of CmsJspTemplateHelper. Adding
     * or removing a public method without updating the help output makes this test fail.
     */
    public void testHelp() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");
        String help = jspTemplateHelper.getHelp();

        assertNotNull(help);

        LOG.info("HELP:\n" + help);

        // The number of public methods, as counted by ClassTestUtils, is the expected line count.
        int publicMethodes = ClassTestUtils.getPublicMethods(CmsJspTemplateHelper.class).length;
        String[] helpLines = VelocityTestUtils.getHelpLines(help);

        assertEquals(publicMethodes, helpLines.length);
    }

    /**
     * This test has no assertion. It renders the help lines into an APT site page using a
     * formatter whose configuration and template are overridden below.
     */
    public void testWriteOutAptHelptext() throws Exception {
        final CmsJspTemplateHelper cms = createJspTemplateHelper("/testPage.xml");
        // The path is relative to the working directory, and the file name is built from the
        // simple class name, CmsJspTemplateHelper.apt.
        final File targetFile = new File("src/site/apt/generated/" + cms.getClass().getSimpleName() + ".apt");

        final String[] helpLines = VelocityTestUtils.getHelpLines(cms.getHelp());
        // The "cms" string matches the variable and request attribute name used in the JSP snippet
        // that getConfig builds.
        final HelpLinesFormatterApt formatter = new HelpLinesFormatterApt(helpLines, null, "cms") {

            @Override
            public String getConfig() {
                // Builds the JSP snippet shown in the generated page: import the class, create the
                // helper from pageContext, request and response, and store it as the request
                // attribute "cms".
                final StringBuilder sb = new StringBuilder();

                sb.append("<%@ page import=\"").append(CmsJspTemplateHelper.class.getName()).append("\"%>\n")
                        .append("<%\n")
                        .append("CmsJspTemplateHelper cms = new CmsJspTemplateHelper(pageContext, request, response);\n")
                        .append("request.setAttribute(\"cms\", cms);\n")
                        .append("%>\n");

                return sb.toString();
            }

            @Override
            public String getTemplateString() {
                // The template text is read from JspHelpLinesFormatterApt.txt in the helper's
                // package on the classpath and decoded as UTF-8.
                return ClasspathTestUtils.readStringFromClasspath(CmsJspTemplateHelper.class.getPackage(),
                        "JspHelpLinesFormatterApt.txt", "UTF-8");
            }
        };

        VelocityTestUtils.writeOutHelptext(formatter, targetFile);
    }

    public void testRequestContext() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");
        // The request context URI equals the page path the helper was created for.
        String requestContextUri = jspTemplateHelper.getRequestContext().getUri();

        assertEquals("/childfolder2/testPage.xml", requestContextUri);
    }

    public void testRandomUUID() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");

        String randomUUID = jspTemplateHelper.getRandomUUID();

        assertNotNull(randomUUID);

        LOG.info("randomUUID: " + randomUUID);

        // 36 characters is the textual UUID form of 32 hex digits and 4 hyphens.
        assertEquals(36, randomUUID.length());
        // A second call must return a different value, so each call generates a new UUID instead
        // of reusing one.
        assertFalse(randomUUID.equals(jspTemplateHelper.getRandomUUID()));
    }

    public void testTemplate() throws Exception {
        // Renders the template for a page under childfolder5 and compares the markup with a stored
        // expectation.
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder4/childfolder5/testPage.xml");

        Object template = jspTemplateHelper.getTemplate();

        assertNotNull(template);

        String pageData = template.toString();
        assertNotNull(pageData);
        // The actual output is written before the comparison, so it can be inspected when the
        // assertion fails.
        writeStringToFile(pageData, "childfolder2TestPage.html");
        // The length check catches empty or near-empty output before the full text comparison.
        assertTrue(pageData.length() > 100);

        // The expected markup is a classpath resource with the same name as the written file, so
        // replacing it with the written output updates the expectation.
        String expected = readStringFromClasspath("childfolder2TestPage.html");
        assertEquals(expected, pageData);
    }

    public void testContentExternalLink() throws Exception {
        // For this resource, getContent's string form is the external URL stored in the resource.
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/externalLinkToGoogle.html");

        Object externalLink = jspTemplateHelper.getContent();

        assertNotNull(externalLink);

        assertEquals("http://www.google.at", externalLink.toString());
    }

    /**
     * The name lacks the "test" prefix, so the JUnit 3 runner skips it. The expected text is a
     * literal Velocity snippet, compared while ignoring line-ending differences.
     */
    public void leftOutContentPlain() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/system/modules/at.talvitor.opencms.modules.commons/velocity/inputField.vm");

        Object plainContent = jspTemplateHelper.getContent();

        assertNotNull(plainContent);

        assertEqualsWithoutLineendings("<!-- ${content.Key}: -->${content.Value}", plainContent.toString());
    }

    public void testNavigationBreadcrumb1() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");

        // The argument is the start level. Level 1 skips the root, so for /childfolder2/ only the
        // entry for Child Folder 2 remains.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationBreadcrumb().get(1);

        assertEquals(1, navElements.size());
        assertEquals("Child Folder 2", navElements.get(0).getNavText());
    }

    /**
     * Skipped by JUnit 3 because of the name prefix. It shows that start level 0 would add the
     * root entry before Child Folder 2.
     */
    public void leftOutNavigationBreadcrumb2() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");

        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationBreadcrumb().get(0);

        assertEquals(2, navElements.size());
        assertEquals("Sites Default (Root)", navElements.get(0).getNavText());
        assertEquals("Child Folder 2", navElements.get(1).getNavText());
    }

    public void testNavigationBreadcrumb3() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");

        // For a page three folders deep, start level 1 yields three entries ordered from the top
        // folder down to the page's own folder.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationBreadcrumb().get(1);

        assertEquals(3, navElements.size());
        assertEquals("Child Folder 1", navElements.get(0).getNavText());
        assertEquals("Child Folder 4", navElements.get(1).getNavText());
        assertEquals("Child Folder 6", navElements.get(2).getNavText());
    }

    public void testNavigationForFolder1() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");

        // For "/" the result holds the navigation entries of the root's child folders in
        // navigation position order.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationForFolder().get("/");

        assertEquals(2, navElements.size());
        assertEquals("Child Folder 1", navElements.get(0).getNavText());
        assertEquals("Child Folder 2", navElements.get(1).getNavText());
    }

    public void testNavigationForFolder2() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/testPage.xml");

        // A file path is taken as its folder, childfolder6, which has no navigable subfolders, so
        // the list is empty.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationForFolder().get("/childfolder1/childfolder4/childfolder6/testPage.xml");

        assertEquals(0, navElements.size());
    }

    public void testNavigationForFolder3() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/testPage.xml");

        // The folder of the given file is childfolder4, whose navigable children are childfolder5
        // and childfolder6.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationForFolder().get("/childfolder1/childfolder4/testPage.xml");

        assertEquals(2, navElements.size());
        assertEquals("Child Folder 5", navElements.get(0).getNavText());
        assertEquals("Child Folder 6", navElements.get(1).getNavText());
    }

    public void testNavigationLevel1() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder2/testPage.xml");

        // Level 0 lists the entries directly under the root whatever the current page is, as this
        // test and the next show.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationLevel().get(0);

        assertEquals(2, navElements.size());
        assertEquals("Child Folder 1", navElements.get(0).getNavText());
        assertEquals("Child Folder 2", navElements.get(1).getNavText());
    }

    public void testNavigationLevel2() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");

        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationLevel().get(0);

        assertEquals(2, navElements.size());
        assertEquals("Child Folder 1", navElements.get(0).getNavText());
        assertEquals("Child Folder 2", navElements.get(1).getNavText());
    }

    public void testNavigationLevel3() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");

        // Level 1 along the path of the current page lists the children of childfolder1.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationLevel().get(1);

        assertEquals(2, navElements.size());
        assertEquals("Child Folder 3", navElements.get(0).getNavText());
        assertEquals("Child Folder 4", navElements.get(1).getNavText());
    }

    public void testNavigationLevel4() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");

        // Negative levels count back from the current folder, as these assertions show. -1 lists
        // the children of childfolder6, which has none.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationLevel().get(-1);

        assertEquals(0, navElements.size());
    }

    public void testNavigationLevel5() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");

        // -2 lists the children of childfolder4, which are the siblings of the current folder.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationLevel().get(-2);

        assertEquals(2, navElements.size());
        assertEquals("Child Folder 5", navElements.get(0).getNavText());
        assertEquals("Child Folder 6", navElements.get(1).getNavText());
    }

    public void testNavigationSiteMap1() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/testPage.xml");

        // The site map from "/" is depth-first: each folder is followed by its subtree before its
        // next sibling. Trace: CF1 (pos 1, level 0), CF3 (1, 1), CF4 (2, 1), CF5 (1, 2), CF6 (2,
        // 2), CF2 (2, 0). Positions restart under each parent.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationSiteMap().get("/");

        assertEquals(6, navElements.size());
        assertEquals("Child Folder 1", navElements.get(0).getNavText());
        // The navigation position is a float and is truncated to int for comparison.
        assertEquals(1, Float.valueOf(navElements.get(0).getNavPosition()).intValue());
        assertEquals(0, navElements.get(0).getNavTreeLevel());
        assertEquals("Child Folder 3", navElements.get(1).getNavText());
        assertEquals(1, Float.valueOf(navElements.get(1).getNavPosition()).intValue());
        assertEquals(1, navElements.get(1).getNavTreeLevel());
        assertEquals("Child Folder 4", navElements.get(2).getNavText());
        assertEquals(2, Float.valueOf(navElements.get(2).getNavPosition()).intValue());
        assertEquals(1, navElements.get(2).getNavTreeLevel());
        assertEquals("Child Folder 5", navElements.get(3).getNavText());
        assertEquals(1, Float.valueOf(navElements.get(3).getNavPosition()).intValue());
        assertEquals(2, navElements.get(3).getNavTreeLevel());
        assertEquals("Child Folder 6", navElements.get(4).getNavText());
        assertEquals(2, Float.valueOf(navElements.get(4).getNavPosition()).intValue());
        assertEquals(2, navElements.get(4).getNavTreeLevel());
        assertEquals("Child Folder 2", navElements.get(5).getNavText());
        assertEquals(2, Float.valueOf(navElements.get(5).getNavPosition()).intValue());
        assertEquals(0, navElements.get(5).getNavTreeLevel());
    }

    public void testNavigationSiteMap2() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/testPage.xml");

        // Starting from a file path maps its folder, childfolder4. Tree levels stay absolute (2)
        // and are not relative to the start folder.
        List<CmsJspNavElement> navElements = jspTemplateHelper.getNavigationSiteMap().get("/childfolder1/childfolder4/testPage.xml");

        assertEquals(2, navElements.size());
        assertEquals("Child Folder 5", navElements.get(0).getNavText());
        assertEquals(1, Float.valueOf(navElements.get(0).getNavPosition()).intValue());
        assertEquals(2, navElements.get(0).getNavTreeLevel());
        assertEquals("Child Folder 6", navElements.get(1).getNavText());
        assertEquals(2, Float.valueOf(navElements.get(1).getNavPosition()).intValue());
        assertEquals(2, navElements.get(1).getNavTreeLevel());
    }

    public void testVersion() throws Exception {
        CmsJspTemplateHelper jspTemplateHelper = createJspTemplateHelper("/testPage.xml");

        VersionUtil version = jspTemplateHelper.getVersion();

        // These values are only logged; of the platform and library data, only the platform
        // version and the commons-lang version are asserted.
        LOG.info("version.forOpenCms: " + version.getForOpenCms());
        LOG.info("version.getForJava: " + version.getForJava());
        LOG.info("version.getForOS: " + version.getForOS());
        LOG.info("version.forClass StringUtils: " + version.getForClass().get(StringUtils.class));
        LOG.info("version.forClass SystemUtils: " + version.getForClass().get("org.apache.commons.lang.SystemUtils"));

        // The expectations are tied to the jars on the test classpath, so changing either
        // dependency changes these expected strings.
        assertEquals("8.0.3", version.getForOpenCms());
        // getForClass accepts either a Class or a fully qualified class name, and both forms must
        // give the same result.
        assertEquals("2.4", version.getForClass().get(StringUtils.class));
        assertEquals("2.4", version.getForClass().get("org.apache.commons.lang.StringUtils"));
    }

    /**
     * creates an CmsJspTemlatHelper object for testing
     *
     * @param filePath the file this CmsJspTemlatHelper is initialized for
     * @return the CmsJspTemlatHelper for junit tests
     * @throws CmsException
     */
    private CmsJspTemplateHelper createJspTemplateHelper(String filePath) throws CmsException {
        // The action element is built for the requested page, and only its request and response
        // are reused.
        CmsJspActionElement jspActionElement = createCmsJspActionElement(filePath);
        HttpServletRequest request = jspActionElement.getRequest();
        HttpServletResponse response = jspActionElement.getResponse();

        // The page context is passed as null, unlike the JSP snippet in testWriteOutAptHelptext,
        // and every accessor exercised above runs with that null.
        CmsJspTemplateHelper jspTemplateHelper = new CmsJspTemplateHelper(null, request, response);

        return jspTemplateHelper;
    }
}
