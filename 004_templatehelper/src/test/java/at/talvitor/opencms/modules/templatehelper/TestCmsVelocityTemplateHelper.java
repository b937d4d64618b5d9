/*
 * Tests the Velocity template helper against an OpenCms test repository built from the xmlcontent
 * import folder, which holds a tree of childfolder1 to childfolder6 with testPage.xml pages. Each
 * test creates a helper bound to one page path through the private factory method at the end,
 * calls one helper method and asserts the result against that fixture tree. Relative paths given
 * to the helper resolve against the folder of the bound page, so many checks repeat one call from
 * pages at different depths. Navigation tests depend on the navigation text and positions stored
 * in the imported fixture.
 */
package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.modules.templatehelper.util.VersionUtil;
import at.talvitor.opencms.testing.lang.ClassTestUtils;
import at.talvitor.opencms.testing.templatehelper.TemplateHelperTestUtils;
import at.talvitor.opencms.testing.velocity.VelocityTestUtils;

import java.util.List;
import java.util.Map;

import junit.framework.Test;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsResource;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.jsp.CmsJspNavElement;
import org.opencms.main.CmsException;
import org.opencms.util.CmsDateUtil;

/**
 * Gets createSuite, getCmsObject, writeStringToFile, readStringFromClasspath and
 * assertEqualsWithoutLineendings by inheritance, so every test runs against the repository
 * prepared by that hierarchy.
 */
public class TestCmsVelocityTemplateHelper extends AbstractTemplateHelperTestCase {

	/** The log to use in this Test (not the one from CmsVelocityTemplateHelper!) */
	private static final Log LOG = LogFactory.getLog(TestCmsVelocityTemplateHelper.class);

	/**
	 * JUnit 3 builds one instance per test method and passes the method name here, so the
	 * constructor must stay public and take exactly one String.
	 */
	public TestCmsVelocityTemplateHelper(String name)  {
		super(name);
	}

	public static Test suite() {
		// Passes the test class, the import folder relative to the working directory, and the root
		// path "/" to the inherited suite builder, which prepares the repository the tests read.
		return createSuite(TestCmsVelocityTemplateHelper.class, "../../../src/test/config/imports/xmlcontent" , "/");
	}

	/**
	 * Expects exactly the three direct subfolders of /system/, each returned as a full path with a
	 * trailing slash; the loop prints what was found only on a mismatch, before assertEquals
	 * fails.
	 */
	public void testChildFolderPathsHappyPath() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/testPage.xml");
		List<String> childs = velocityTemplateHelper.childFolderPaths("/system/");
		if(childs.size() != 3)
			for(String child : childs)
				System.out.println("FOUND FOLDER: " + child);
		assertEquals(3, childs.size());
		assertTrue(childs.contains("/system/modules/"));
		assertTrue(childs.contains("/system/orgunits/"));
		// the installation's workplace files
		assertTrue(childs.contains("/system/workplace/"));
	}

	/**
	 * The page lives in /childfolder1/childfolder3/, so "../../" climbs childfolder3 to
	 * childfolder1 to the root, and the root must list exactly the two fixture folders.
	 */
	public void testChildFolderPathsRelativ() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder3/testPage.xml");
		List<String> childs = velocityTemplateHelper.childFolderPaths("../../");
		if(childs.size() != 2)
			for(String child : childs)
				System.out.println("FOUND FOLDER: " + child);
		assertEquals(2, childs.size());
		assertTrue(childs.contains("/childfolder1/"));
		assertTrue(childs.contains("/childfolder2/"));
	}

	public void testGetEncodingDefault() throws Exception {
		// The path has no leading slash and the root page has no content-encoding property, so the
		// helper must fall back to UTF-8.
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("testPage.xml");
		String encoding = velocityTemplateHelper.getEncoding();
		assertEquals("UTF-8", encoding);
	}

	public void testGetEncodingCustom() throws Exception {
		// This page carries content-encoding ISO-8859-15, as the fileProperty tests below confirm,
		// so the property overrides the default.
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder3/testPage.xml");
		String encoding = velocityTemplateHelper.getEncoding();
		assertEquals("ISO-8859-15", encoding);
	}

	public void testFilePropertyCmsResource() throws Exception {
		// The helper is bound to the root page but asks for another file, which shows that
		// fileProperty reads the given resource rather than the current page; the map is keyed by
		// property name.
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("testPage.xml");
		CmsResource resource = velocityTemplateHelper.fileResource("/childfolder1/childfolder3/testPage.xml");
		Map<String, CmsProperty> props = velocityTemplateHelper.fileProperty(resource);
		assertEquals("ISO-8859-15", props.get("content-encoding").getValue());
	}

	public void testFilePropertyResourcePath() throws Exception {
		// The path overload must give the same map as the CmsResource overload above for the same
		// file.
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("testPage.xml");
		Map<String, CmsProperty> props = velocityTemplateHelper.fileProperty("/childfolder1/childfolder3/testPage.xml");
		assertEquals("ISO-8859-15", props.get("content-encoding").getValue());
	}

	public void testLinkAbsolute() throws Exception {
		// Absolute VFS paths get the context path and servlet name of the test configuration as a
		// prefix.
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/testPage.xml");
		String link = velocityTemplateHelper.link("/system/");
		assertEquals("/test-opencms-config/opencms/system/", link);
	}

	public void testLinkRelativ1() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder3/testPage.xml");
		// From /childfolder1/childfolder3/, "../../testPage.xml" resolves to /testPage.xml before
		// the prefix is added.
		String link = velocityTemplateHelper.link("../../testPage.xml");
		assertEquals("/test-opencms-config/opencms/testPage.xml", link);
	}

	public void testLinkRelativ2() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		// From /childfolder2/, "../" reaches the root, and the rest of the path gives
		// /childfolder1/childfolder3/testPage.xml.
		String link = velocityTemplateHelper.link("../childfolder1/childfolder3/testPage.xml");
		assertEquals("/test-opencms-config/opencms/childfolder1/childfolder3/testPage.xml", link);
	}

	public void testLinkExternal() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		// A target that already has a scheme is returned unchanged, without the context prefix.
		String link = velocityTemplateHelper.link("http://www.google.at");
		assertEquals("http://www.google.at", link);
	}

	public void testOnlineLinkAbsolute() throws Exception {
		LOG.info("start testOnlineLinkAbsolute");
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/testPage.xml");
		// onlineLink adds the scheme, host and port of the configured online server in front of
		// the same prefix that link uses.
		String link = velocityTemplateHelper.onlineLink("/system/");		
		assertEquals("http://localhost:8080/test-opencms-config/opencms/system/", link);
	}

	public void testOnlineLinkRelativ1() throws Exception {
		LOG.info("start testOnlineLinkRelativ1");
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder3/testPage.xml");
		// Relative resolution works as in link: "../../" from childfolder3 gives /testPage.xml.
		String link = velocityTemplateHelper.onlineLink("../../testPage.xml");		
		assertEquals("http://localhost:8080/test-opencms-config/opencms/testPage.xml", link);
	}

	public void testFilePathLevel() throws Exception {
		LOG.info("start testFilePathLevel");
		// filePathLevel counts the folders above the target. "../../testPage.xml" resolves to
		// /testPage.xml, which gives 0. A file or folder two folders deep gives 2, with or without
		// a trailing slash. The root gives 0, and null gives the value -1.
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder3/testPage.xml");
		
		assertEquals(0, velocityTemplateHelper.filePathLevel("../../testPage.xml"));
		assertEquals(2, velocityTemplateHelper.filePathLevel("/childfolder1/childfolder3/testPage.xml"));
		assertEquals(2, velocityTemplateHelper.filePathLevel("/childfolder1/childfolder3/"));
		assertEquals(0, velocityTemplateHelper.filePathLevel("/"));
		assertEquals(-1, velocityTemplateHelper.filePathLevel(null));
	}

	public void testPathLevel() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder3/testPage.xml");
		// getPathLevel applies the same count to the bound page, so this page two folders deep
		// gives 2.
		assertEquals(2, velocityTemplateHelper.getPathLevel());
	}

	public void testResourceTypeReleativ1() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		// The relative path resolves from /childfolder2/ to the xmlpage fixture; the result is the
		// type object, checked by its type name.
		I_CmsResourceType resourceType = velocityTemplateHelper.fileResourceType("../childfolder1/childfolder3/testPage.xml");
		assertEquals("xmlpage", resourceType.getTypeName());
	}

	public void testResourceTypeReleativ2() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		// "../testContent.xml" resolves to /testContent.xml, which was imported as structured
		// content, so the type name differs from the page above.
		I_CmsResourceType resourceType = velocityTemplateHelper.fileResourceType("../testContent.xml");
		assertEquals("xmlcontent", resourceType.getTypeName());
	}

	public void testResource() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");

		// getResource returns the bound page; its last-modified time comes from the import and is
		// formatted as an HTTP header date in GMT, so the comparison does not depend on the local
		// time zone.
		CmsResource resource = velocityTemplateHelper.getResource();
		assertEquals("Thu, 02 Nov 2006 12:47:11 GMT",
				CmsDateUtil.getHeaderDate(resource.getDateLastModified()).toString());
	}

	public void testHelp() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		// getHelp must give one line per public method of the helper class, counted by reflection,
		// so adding a public method without help text makes this test fail.
		String help = velocityTemplateHelper.getHelp();

		assertNotNull(help);
		LOG.info("HELP:\n" + help);
		int publicMethodes = ClassTestUtils.getPublicMethods(CmsVelocityTemplateHelper.class).length;
		String[] helpLines = VelocityTestUtils.getHelpLines(help);
		assertEquals(publicMethodes, helpLines.length);
	}

	public void testWriteOutAptHelptext() throws Exception {
		// Writes the helper's help text in apt format under the name "velocity" through the
		// factory; there is no assertion, so the test fails only if the writer throws.
		VelocityTestUtils.writeOutAptHelptext(new CmsVelocityTemplateHelper.Factory(), "velocity", getCmsObject());
	}

	public void testRequestContext() throws Exception {
		// The request context is set to the page the helper was created for, so its URI equals the
		// path given to the factory.
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");

		String requestContextUri = velocityTemplateHelper.getRequestContext().getUri();
		assertEquals("/childfolder2/testPage.xml", requestContextUri);
	}

	public void testRandomUUID() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		
		// Each call returns a fresh value, so the second call inside assertFalse must differ from
		// the first.
		String randomUUID = velocityTemplateHelper.getRandomUUID();
		assertNotNull(randomUUID);
		LOG.info("randomUUID: " + randomUUID);
		// UUID has length of 36 characters: 32 hex digits + 4 hyphens
		assertEquals(36, randomUUID.length());
		// a new UUID should be generated on each call
		assertFalse(randomUUID.equals(velocityTemplateHelper.getRandomUUID()));
	}

	public void testTemplate() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder4/childfolder5/testPage.xml");
		// Renders the template of a page three folders deep; the output is written to a file
		// before it is compared, so the actual markup can be inspected when the comparison fails.
		// The length check gives a clearer failure for an empty render than the full string
		// comparison that follows.
		Object template = velocityTemplateHelper.getTemplate();
		assertNotNull(template);
		String pageData = template.toString();
		assertNotNull(pageData);
		writeStringToFile(pageData, "childfolder2TestPage.html");
		assertTrue(pageData.length() > 100);
		
		String expected = readStringFromClasspath("childfolder2TestPage.html");
		assertEquals(expected, pageData);
	}

	public void testContentExternalLink() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/externalLinkToGoogle.html");
		// The bound resource is a link to an external URL, so getContent yields an object whose
		// string form is the link target.
		Object externalLink = velocityTemplateHelper.getContent();
		assertNotNull(externalLink);
		assertEquals("http://www.google.at", externalLink.toString());
	}
	

	public void leftOutContentPlain() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/system/modules/at.talvitor.opencms.modules.commons/velocity/inputField.vm");
		// Reads the raw text of a Velocity macro file from the modules folder; the comparison
		// ignores line endings so it does not depend on how the file was stored.
		Object plainContent = velocityTemplateHelper.getContent();
		assertNotNull(plainContent);
		assertEqualsWithoutLineendings("<!-- ${content.Key}: -->${content.Value}", plainContent.toString());
	}

	public void testNavigationBreadcrumb1() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		// A start level of 1 leaves out the root, so a page in /childfolder2/ yields only its own
		// folder's entry.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationBreadcrumb(1);

		assertEquals(1, navElements.size());
		assertEquals("Child Folder 2", navElements.get(0).getNavText());
	}

	public void leftOutNavigationBreadcrumb2() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		// A start level of 0 also includes the root entry, which comes first, followed by the path
		// entries in order.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationBreadcrumb(0);

		assertEquals(2, navElements.size());
		assertEquals("Sites Default (Root)", navElements.get(0).getNavText());
		assertEquals("Child Folder 2", navElements.get(1).getNavText());
	}

	public void testNavigationBreadcrumb3() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");
		// From a page three folders deep, level 1 gives one entry per folder on the path, from the
		// outermost to the innermost.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationBreadcrumb(1);

		assertEquals(3, navElements.size());
		assertEquals("Child Folder 1", navElements.get(0).getNavText());
		assertEquals("Child Folder 4", navElements.get(1).getNavText());
		assertEquals("Child Folder 6", navElements.get(2).getNavText());
	}

	public void testNavigationForFolder1() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");
		// Lists the navigable entries directly under the root, sorted by navigation position,
		// independent of the bound page.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationForFolder("/");

		assertEquals(2, navElements.size());
		assertEquals("Child Folder 1", navElements.get(0).getNavText());
		assertEquals("Child Folder 2", navElements.get(1).getNavText());
	}

	public void testNavigationForFolder2() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/testPage.xml");
		// A file path is taken as its parent folder, here childfolder6, which has no navigable
		// children in the fixture, so the list is empty.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationForFolder("/childfolder1/childfolder4/childfolder6/testPage.xml");

		assertEquals(0, navElements.size());	// SHOULD THIS BE EMPTY??????
	}

	public void testNavigationForFolder3() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/testPage.xml");
		// The file's parent folder /childfolder1/childfolder4/ has childfolder5 and childfolder6
		// as navigable children, in position order.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationForFolder("/childfolder1/childfolder4/testPage.xml");

		assertEquals(2, navElements.size());
		assertEquals("Child Folder 5", navElements.get(0).getNavText());
		assertEquals("Child Folder 6", navElements.get(1).getNavText());
	}

	public void testNavigationLevel1() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder2/testPage.xml");
		// Level 0 always lists the root entries, so this page and the deeper page in the next test
		// give the same result.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationLevel(0);

		assertEquals(2, navElements.size());
		assertEquals("Child Folder 1", navElements.get(0).getNavText());
		assertEquals("Child Folder 2", navElements.get(1).getNavText());
	}

	public void testNavigationLevel2() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationLevel(0);

		assertEquals(2, navElements.size());
		assertEquals("Child Folder 1", navElements.get(0).getNavText());
		assertEquals("Child Folder 2", navElements.get(1).getNavText());
	}

	public void testNavigationLevel3() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");
		// Level 1 lists the entries inside the first folder on the bound page's path, here
		// /childfolder1/, with childfolder3 and childfolder4.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationLevel(1);

		assertEquals(2, navElements.size());
		assertEquals("Child Folder 3", navElements.get(0).getNavText());
		assertEquals("Child Folder 4", navElements.get(1).getNavText());
	}

	public void testNavigationLevel4() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");
		// Negative levels count up from the bound page's folder: -1 is childfolder6 itself, which
		// has no navigable children, so the list is empty.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationLevel(-1);

		assertEquals(0, navElements.size());		// SHOULD THIS BE EMPTY??????
	}

	public void testNavigationLevel5() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/childfolder1/childfolder4/childfolder6/testPage.xml");
		// -2 goes one folder up from childfolder6 to childfolder4, whose children are childfolder5
		// and childfolder6.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationLevel(-2);

		assertEquals(2, navElements.size());
		assertEquals("Child Folder 5", navElements.get(0).getNavText());
		assertEquals("Child Folder 6", navElements.get(1).getNavText());
	}

	public void testNavigationSiteMap1() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/testPage.xml");
		// The site map is depth-first: each folder comes before its descendants, and all of them
		// come before the next sibling, so Child Folder 2 is last. The navigation position is a
		// float truncated with intValue for the comparison, and tree level 0 marks entries
		// directly under the root.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationSiteMap("/");
		assertEquals(6, navElements.size());
		assertEquals("Child Folder 1", navElements.get(0).getNavText());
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
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/testPage.xml");
		// Starting from a file's parent folder, /childfolder1/childfolder4/, only its two children
		// are listed, and their tree level stays 2, counted from the root rather than from the
		// start folder.
		List<CmsJspNavElement> navElements = velocityTemplateHelper.navigationSiteMap("/childfolder1/childfolder4/testPage.xml");
		
		assertEquals(2, navElements.size());
		assertEquals("Child Folder 5", navElements.get(0).getNavText());
		assertEquals(1, Float.valueOf(navElements.get(0).getNavPosition()).intValue());
		assertEquals(2, navElements.get(0).getNavTreeLevel());
		assertEquals("Child Folder 6", navElements.get(1).getNavText());
		assertEquals(2, Float.valueOf(navElements.get(1).getNavPosition()).intValue());
		assertEquals(2, navElements.get(1).getNavTreeLevel());
	}

	public void testVersion() throws Exception {
		CmsVelocityTemplateHelper velocityTemplateHelper = createVelocityTemplateHelper("/testPage.xml");
		// The Java and OS values are only logged because they depend on the machine; only the
		// OpenCms version and the commons-lang version on the test classpath are asserted.
		VersionUtil version = velocityTemplateHelper.getVersion();
		
		
		LOG.info("version.forOpenCms: " + version.getForOpenCms());
		LOG.info("version.getForJava: " + version.getForJava());
		LOG.info("version.getForOS: " + version.getForOS());
		LOG.info("version.forClass StringUtils: " + version.forClass(StringUtils.class));
		LOG.info("version.forClass SystemUtils: " + version.forClass("org.apache.commons.lang.SystemUtils"));


		assertEquals("8.0.3", version.getForOpenCms());
		// forClass accepts either a Class or a fully qualified class name, and both must report
		// the same library version.
		assertEquals("2.4", version.forClass(StringUtils.class));
		assertEquals("2.4", version.forClass("org.apache.commons.lang.StringUtils"));
	}

	// -------------------------------------------- test helper methods 
	private CmsVelocityTemplateHelper createVelocityTemplateHelper(String filePath) throws CmsException {
		// Every test gets its helper here; the shared test utility binds it to the given page
		// path, which all later relative-path resolution depends on.
		return TemplateHelperTestUtils.createVelocityTemplateHelper(filePath);
	}
	

}
