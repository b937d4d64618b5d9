/*
 * Tests a wrapper that reads typed values out of an OpenCms XML content file for one locale, here
 * German. The suite imports test content into the VFS root. The test then reads /testContent.xml,
 * wraps it and resolves expressions against it: "$content.Field" paths, "$cms.link(...)" and
 * "$cms.fileResource(...)" calls, and bare field names passed to get(). Typed getters are expected
 * to return String, Boolean, Date, lists and nested wrappers. Missing fields give null, or an
 * empty list from getList, and a value of the wrong type throws ClassCastException.
 */
package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.testing.AbstractOpenCmsTestCase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import junit.framework.Test;

import org.apache.commons.lang.BooleanUtils;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsResource;

public class XmlFileContentWrapperTest extends AbstractOpenCmsTestCase {

	public XmlFileContentWrapperTest(String name) {
		super(name);
	}

	/**
	 * testMappedFileContent reads /testContent.xml from the VFS, so it relies on that file being
	 * in the imported folder.
	 */
	public static Test suite() {
		return createSuite(XmlFileContentWrapperTest.class,
				"../../../src/test/config/imports/xmlcontent",
				"/"); // the VFS folder where the test content is imported
	}

	public void testMappedFileContent() throws Exception {
		String filePath = "/testContent.xml";

		CmsFile file = getCmsObject().readFile(filePath);

		XmlFileContentWrapper content = new XmlFileContentWrapper(getCmsObject(), file, Locale.GERMAN);

		// 0. test common behaviour
		assertEquals(Locale.GERMAN, content.getLocale());
		assertNotNull(content.getCms());

		// 1. test short variables / getString()
		String description = content.getString("$content.Description");
		assertEquals("Deutschsprachige Beschreibung mit Umlauten: öäü", description);

		// 2. test short variables / getObject()
		String title = (String)content.get("Title");
		assertEquals("Nokia 6210i mit Umlauten: öäü", title);

		// 3. test longer field-navigation with operation and OpenCms resource-class
		// 3.1 getString
		String detailImageLink = content.getString("$cms.link($content.DetailImage)");
		// The link and the root path checked below both end in /testContent.xml, so DetailImage in
		// the test content refers to that same file.
		assertEquals("/test-opencms-config/opencms/testContent.xml", detailImageLink);

		// 3.2 getObject
		Object detailImageResource = content.getObject("$cms.fileResource($content.DetailImage)");
		assertEquals(CmsResource.class, detailImageResource.getClass());
		// The root path carries the site prefix, while the link above is built from the test
		// configuration's context path.
		assertEquals("/sites/default/testContent.xml", ((CmsResource)detailImageResource).getRootPath());

		// 4. test boolean return
		Boolean phoneBuyable = content.getBoolean("$content.PhoneBuyable");
		assertTrue(BooleanUtils.isTrue(phoneBuyable));

		// 5. test node-navigation
		XmlFileContentWrapper singleSpecifications = content.getNode("$content.SingleSpecifications");
		assertEquals("Test Specification:", (Object)singleSpecifications.get("FieldName"));
		assertEquals("Bla Bla Bla", (Object)singleSpecifications.get("FieldValue"));

		// 7. test date parsing
		Date availableFrom = content.getDate("$content.AvailableFrom");
		// SimpleDateFormat formats in the JVM default time zone, so this expected value holds only
		// when that zone matches the one the stored date was read in.
		assertEquals("2006-05-29 09:47:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(availableFrom));

		// 8. test string list parsing
		List<String> features = content.getList("$content.PhoneFeatures");
		assertEquals(3, features.size());
		assertEquals("Fotos", features.get(0));

		// 9. test list of xml content parsing
		List<XmlFileContentWrapper> specifications = content.getList("$content.MobilePhoneSpecifications");
		// Index 2 is the third entry; each entry is a wrapper, so "$content." expressions resolve
		// against that nested entry.
		assertEquals("Farben:", specifications.get(2).getString("$content.FieldName"));
		assertEquals("65553", specifications.get(2).getString("$content.FieldValue"));

		// 10. test Dates with get() method
		Date availableFrom2 = (Date)content.get("AvailableFrom");
		assertEquals("2006-05-29 09:47:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(availableFrom2));

		// 11. test Lists with get() method
		List<XmlFileContentWrapper> specifications2 = (List<XmlFileContentWrapper>)content.get("MobilePhoneSpecifications");
		assertNotNull(specifications2);
		assertEquals("Farben:", specifications2.get(2).getString("$content.FieldName"));
		assertEquals("65553", specifications2.get(2).getString("$content.FieldValue"));

		// 12. test null behaviour

		// 12.1 test null behaviour with all get methods
		Object notExisting = content.get("NotExisting");
		assertNull(notExisting);

		notExisting = content.getNode("$content.NotExisting");
		assertNull(notExisting);

		// Unlike the other getters, getList gives an empty list, not null, for a missing field.
		notExisting = content.getList("$content.NotExisting");
		assertNotNull(notExisting);
		assertEquals(0, ((List<?>)notExisting).size());

		notExisting = content.getDate("$content.NotExisting");
		assertNull(notExisting);

		notExisting = content.getBoolean("$content.NotExisting");
		assertNull(notExisting);

		notExisting = content.getString("$content.NotExisting");
		assertNull(notExisting);

		// 12.2 test exceptions
		try {
			// LIST
			content.getList("$content.DetailImage");
			fail("Must throw an exception.");
		}
		catch(Exception e) {
			// Class names are compared exactly, so a subclass of ClassCastException would fail
			// this assertion.
			assertEquals(ClassCastException.class.getName(), e.getClass().getName());
			assertEquals("Wrong Typ! Expected List for '$content.DetailImage' but was: 'java.lang.String'", e.getMessage());
		}

		try {
			// Date
			content.getDate("$content.DetailImage");
			fail("Must throw an exception.");
		}
		catch(Exception e) {
			assertEquals(ClassCastException.class.getName(), e.getClass().getName());
		}

		try {
			// String
			content.getString("$content.AvailableFrom");
			fail("Must throw an exception.");
		}
		catch(Exception e) {
			assertEquals(ClassCastException.class.getName(), e.getClass().getName());
		}
	}
}
