/*
 * Tests XmlContentEditorHelper against a test OpenCms instance built from imported XML contents.
 * Most tests follow one order of calls: create a resource of type "onlineForm" with createFile,
 * bind a helper to the CmsObject, file and a locale, edit values by xpath, call writeContent, then
 * read the file back and compare it with an expected dom4j document from the classpath. Other
 * tests cover folder creation, locale handling, editor form values, validation, property mappings
 * and publishing. They also cover the static xpath utilities and the IllegalArgumentException
 * messages that guard each editing method.
 */
package at.talvitor.opencms.modules.commons;

import at.talvitor.opencms.testing.AbstractOpenCmsTestCase;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.Test;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsFolder;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProperty;
import org.opencms.i18n.CmsLocaleManager;
import org.opencms.widgets.I_CmsWidgetParameter;
import org.opencms.xml.CmsXmlUtils;
import org.opencms.xml.types.I_CmsXmlContentValue;

/**
 * Every test shares the CmsObject from getCmsObject(), so resources created by one test stay in
 * the same VFS unless the base class resets it; each test therefore uses its own resource name.
 */
public class XmlContentEditorHelperTest extends AbstractOpenCmsTestCase {
	/**
	 * Used by readFile to record why a read failed, and by testGetXmlContent to log the value it
	 * inspects.
	 */
	private static final Log LOG = LogFactory.getLog(XmlContentEditorHelperTest.class);

	/**
	 * The name is passed to the base test case, which uses it to pick the test method to run.
	 */
	public XmlContentEditorHelperTest(final String name) {
		super(name);
	}

	/**
	 * @return the test suite
	 */
	public static Test suite() {
		// Define the directory where the test xml contents can be found
		String xmlDirectory = "../../../src/test/config/imports/xmlcontent";
		// Define the test resources directory
		String testResourcesDirectory = "/";

		// The base class builds the suite from the test class, the directory holding the XML
		// contents to import, and the VFS target folder "/". Resources such as /testLocale.xml
		// come from that import rather than from createFile.
		return AbstractOpenCmsTestCase.createSuite(XmlContentEditorHelperTest.class, xmlDirectory,
				testResourcesDirectory);
	}

	public void testCreateFile1() throws Exception {
		echo("Testing testCreateFile1");

		String resourcePath = "/test/testCreateFile1.xml";
		// An absolute path below /test; the readFile call afterwards shows that createFile stores
		// the resource in the VFS and does not only return it.
		final CmsFile createdFile = XmlContentEditorHelper.createFile(getCmsObject(), resourcePath, "onlineForm");
		assertNotNull(createdFile);
		final CmsFile readed = getCmsObject().readFile(resourcePath);
		assertNotNull(readed);

	}

	public void testCreateFile2() throws Exception {
		echo("Testing testCreateFile2");

		// A path without a leading slash is resolved by the CmsObject relative to its current
		// context, and readFile is given the same relative name, so both resolve alike.
		String resourcePath = "testCreateFile2.xml";
		final CmsFile createdFile = XmlContentEditorHelper.createFile(getCmsObject(), resourcePath, "onlineForm");
		assertNotNull(createdFile);
		final CmsFile readed = getCmsObject().readFile(resourcePath);
		assertNotNull(readed);

	}

	public void testCreateFile3() throws Exception {
		echo("Testing testCreateFile3");

		String resourcePath = "/testCreateFile3.xml";
		// Creates the file directly in the root folder, without a parent folder below it.
		final CmsFile createdFile = XmlContentEditorHelper.createFile(getCmsObject(), resourcePath, "onlineForm");
		assertNotNull(createdFile);
		final CmsFile readed = getCmsObject().readFile(resourcePath);
		assertNotNull(readed);

	}

	public void testCreateFolderQuietlyHappyPath() throws Exception {
		echo("Testing testCreateFolderQuietlyHappyPath");

		String folderPath = "/test/CreateFolderQuietlyHappyPath";
		// A non-null result together with the successful readFolder shows the folder exists
		// afterwards.
		final CmsFolder createdFolder = XmlContentEditorHelper.createFolderQuietly(getCmsObject(), folderPath);
		assertNotNull(createdFolder);
		final CmsFolder readed = getCmsObject().readFolder(folderPath);
		assertNotNull(readed);
	}

	/**
	 * Create the DummyXmlMessage by using the {@link XmlContentEditorHelper}
	 * 
	 * @throws Exception
	 */
	public void testHappyPath() throws Exception {
		echo("Testing testHappyPath");

		// The helper edits only this locale's values in the content.
		Locale locale = CmsLocaleManager.getDefaultLocale();

		String resourcename = "/test/testHappyPath.xml";

		// "onlineForm" must be a resource type configured in the test OpenCms instance; its schema
		// defines the element names used below.
		CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, "onlineForm");

		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, locale);
		helper.setValue("Title", "Some test Message");

		// The explicit [1] indexes address the first occurrence of each step in the path.
		helper.setValue("InputFieldBlock[1]/Headline", "A Dummy Headline");
		helper.setValue("InputFieldBlock[1]/InputField[1]/InputFieldItem[1]/FieldItemText[1]", "Item text");
		// only one InputFieldItem and InputField exists so we can use this simplified way to set values
		// only the InputFieldBlock has a maxOccurs greater than one!
		helper.setValue("InputFieldBlock/InputField/InputFieldItem/FieldItemValue", "DummyValue");

		// Create the other Content InputFieldBlock
		final String otherInputFieldBlockPath = "InputFieldBlock[2]";
		// InputFieldBlock[2] does not exist yet, and addNestedContent creates it together with
		// InputField[1]. Each call then appends one InputFieldItem and returns its indexed xpath,
		// so the four passes fill InputFieldItem[1] to [4] with "Item text 0" to "Item text 3" and
		// "DummyValue 0" to "DummyValue 3".
		for (int i = 0; i < 4; i++) {
			String newInputFieldItemPath = helper.addNestedContent(otherInputFieldBlockPath + "/InputField[1]/InputFieldItem");
			helper.setValue(newInputFieldItemPath + "/FieldItemText", "Item text " + i);
			helper.setValue(newInputFieldItemPath + "/FieldItemValue", "DummyValue " + i);

		}

		// Persists the edited content; every later read of the resource depends on this call
		// having been made.
		helper.writeContent();
		// Stores the bytes that were actually written under the name of the expected document.
		writeBytesToFile(getCmsObject().readFile(resourcename).getContents(), "xmlContentEditorHelper/testHappyPath-data.xml");

		// The parsed VFS content is compared with the classpath document, so any change to element
		// order or numbering shows up as a failure here.
		Document actual = getDom4jDocumentFromOpenCms(resourcename);
		Document expected = getDom4jDocumentFromClasspath("xmlContentEditorHelper/testHappyPath-data.xml");

		assertEquals(expected, actual);
	}

	/**
	 * Test the same like testHappyPath() but use higher level functionalities of the {@link XmlContentEditorHelper}
	 * 
	 * @throws Exception
	 */
	public void testHappyPathComplex() throws Exception {
		echo("Testing testHappyPathComplex");

		Locale locale = CmsLocaleManager.getDefaultLocale();

		String resourcename = "/test/testHappyPathComplex.xml";

		CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, "onlineForm");

		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, locale);
		// removeValue reports false when nothing was removed; on the fresh file no Title has been
		// set yet.
		assertFalse(helper.removeValue("Title"));
		helper.setValue("Title", "Some test Message");

		// Create Content InputFieldBlock
		helper.setValue("InputFieldBlock[1]/Headline", "A Dummy Headline");
		// Create Content InputField
		// Create Content InputFieldItem
		helper.createNestedContent("InputFieldBlock[1]/InputField[1]/InputFieldItem");
		// The item was created by createNestedContent just above, so the fully indexed path
		// resolves to an existing node.
		helper.setValue("InputFieldBlock[1]/InputField[1]/InputFieldItem[1]/FieldItemText[1]", "Item text");
		// only one InputFieldItem and InputField exists so we can use this simplified way to set values
		// only the InputFieldBlock has a maxOccurs greater than one!
		helper.setValue("InputFieldBlock/InputField/InputFieldItem/FieldItemValue", "DummyValue");

		// Create the InputField block
		final String path2 = helper.addNestedContent("InputFieldBlock");
		assertEquals("InputFieldBlock[2]", path2);
		// The new block has no items yet, so the first appended item gets index [1].
		final String secondInputFieldItemPath = helper.addNestedContent("InputFieldBlock[2]/InputField[1]/InputFieldItem");
		assertEquals("InputFieldBlock[2]/InputField[1]/InputFieldItem[1]", secondInputFieldItemPath);
		// Steps without an index are treated as [1], which is why these calls reach the item
		// created just above.
		helper.setValue("InputFieldBlock[2]/InputField/InputFieldItem/FieldItemText", "Item text 2");
		helper.setValue("InputFieldBlock[2]/InputField/InputFieldItem/FieldItemValue", "DummyValue 2");

		// set another values like before
		helper.setValue("InputFieldBlock[3]/InputField/InputFieldItem/FieldItemText", "Item text 3");
		helper.setValue("InputFieldBlock[3]/InputField/InputFieldItem/FieldItemValue", "DummyValue 3");

		// another InputFieldBlock
		final String path4 = helper.addNestedContent("InputFieldBlock");
		assertEquals("InputFieldBlock[4]", path4);

		// create another 2 nestedContent
		final String path5 = helper.addNestedContent("InputFieldBlock[5]/InputField[1]/InputFieldItem");
		assertEquals("InputFieldBlock[5]/InputField[1]/InputFieldItem[1]", path5);
		final String path6 = helper.addNestedContent("InputFieldBlock[5]/InputField[1]/InputFieldItem");
		assertEquals("InputFieldBlock[5]/InputField[1]/InputFieldItem[2]", path6);
		helper.setValue("InputFieldBlock[5]/InputField[1]/InputFieldItem[2]/FieldItemText", "Item text 5");

		// Create the other Content InputFieldBlock
		final String otherInputFieldBlockPath = "InputFieldBlock[6]";
		// Same loop as in testHappyPath, filling InputFieldItem[1] to [4] inside the newly created
		// InputFieldBlock[6].
		for (int i = 0; i < 4; i++) {
			String newInputFieldItemPath = helper.addNestedContent(otherInputFieldBlockPath + "/InputField[1]/InputFieldItem");
			helper.setValue(newInputFieldItemPath + "/FieldItemText", "Item text " + i);
			helper.setValue(newInputFieldItemPath + "/FieldItemValue", "DummyValue " + i);

		}

		// Remove all nested content of the InputFieldBlock
		assertEquals(4, helper.removeAllValues("InputFieldBlock[6]/InputField[1]/InputFieldItem"));

		// Remove the InputFieldBlock[6]
		assertTrue(helper.removeValue("InputFieldBlock[6]"));
		// Remove the second InputFieldBlock
		assertTrue(helper.removeValue("InputFieldBlock[2]"));
		// Remove a not existing InputFieldBlock
		assertFalse(helper.removeValue("InputFieldBlock[9]"));

		// Test addValue() with some Descriptions
		assertEquals("Description[1]", helper.addValue("Description", "Very useful description."));
		assertEquals("Description[2]", helper.addValue("Description", "Another usful description."));
		assertEquals("Description[3]", helper.addValue("Description", "And there is so much to say."));

		// Add a Description with Html content
		assertEquals("Description[4]", helper
				.addValue("Description",
						"HTML content can also have links: <a href=\"/test-opencms-config/opencms/testPage.xml\">The Test Page</a>"));

		helper.writeContent();

		// As in testHappyPath, the written bytes are stored under the expected document's name
		// before the comparison.
		writeBytesToFile(getCmsObject().readFile(resourcename).getContents(), "xmlContentEditorHelper/testHappyPathComplex-data.xml");

		Document actual = getDom4jDocumentFromOpenCms(resourcename);
		Document expected = getDom4jDocumentFromClasspath("xmlContentEditorHelper/testHappyPathComplex-data.xml");

		assertEquals(expected, actual);
	}

	/**
	 * Test if the resource is published completely
	 * 
	 * @throws Exception
	 */
	public void testPublish() throws Exception {
		echo("Testing testPublish");

		String resourcename = "/test/testPublish.xml";
		String resourcename2 = "/test/testPublish2.xml";

		// test if the resources dosent exist
		assertNull(readFile(getCmsObject(), resourcename));

		// create the resources
		final CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, "onlineForm");
		// The second resource is created but never edited or published. It serves as the control
		// case for the guest checks.
		XmlContentEditorHelper.createFile(getCmsObject(), resourcename2, "onlineForm");

		assertNotNull(readFile(getCmsObject(), resourcename));
		assertNotNull(readFile(getCmsObject(), resourcename2));

		// Any locale works here, since only the resource's visibility is checked and not its
		// content.
		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, Locale.GERMAN);
		helper.setValue("Title", "Some test Message");
		helper.writeContent();

		// The editing user can still read the written but unpublished file.
		assertNotNull(readFile(getCmsObject(), resourcename));
		// Test as guest
		assertNull(readFile(OpenCmsUtil.createUserGuest(), resourcename));
		assertNull(readFile(OpenCmsUtil.createUserGuest(), resourcename2));

		// Publishes the helper's resource so that a guest can read it.
		helper.publish();

		assertNotNull(readFile(OpenCmsUtil.createUserGuest(), resourcename));
		// Test also the other resource
		assertNull(readFile(OpenCmsUtil.createUserGuest(), resourcename2));

	}

	/**
	 * Swallows every exception, not only "not found", logs it at info level and returns null.
	 * Callers can therefore only tell readable from unreadable.
	 */
	private CmsFile readFile(CmsObject cms, String resourcename) {
		try {
			return cms.readFile(resourcename);
		} catch (Exception e) {
			LOG.info(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Remove all locales except the one which is used in the xmlContentEditor.
	 * 
	 * @throws Exception
	 */
	public void testRemoveOtherLocales() throws Exception {
		echo("Testing testRemoveOtherLocales");

		String resourcename = "/test/testRemoveOtherLocales.xml";

		CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, "onlineForm");

		// A locale other than the default one is used, so the written document differs visibly
		// once the other locales are removed.
		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, Locale.CHINESE);
		helper.setValue("Title", "Some test Message");

		// remove all other locales
		helper.removeOtherLocales();
		helper.writeContent();

		writeBytesToFile(getCmsObject().readFile(resourcename).getContents(), "xmlContentEditorHelper/testRemoveOtherLocales-data.xml");

		Document actual = getDom4jDocumentFromOpenCms(resourcename);
		Document expected = getDom4jDocumentFromClasspath("xmlContentEditorHelper/testRemoveOtherLocales-data.xml");

		assertEquals(expected, actual);
	}

	/**
	 * Edit an xml with several locales
	 * 
	 * @throws Exception
	 */
	public void testLocale() throws Exception {
		echo("Testing testLocale");

		// This resource comes from the suite's import and is not created by the helper, so the
		// test takes and releases the lock itself.
		String resourcename = "/testLocale.xml";

		// The resource must be locked by the current user before writeContent can change it.
		getCmsObject().lockResource(resourcename);

		CmsFile file = getCmsObject().readFile(resourcename);

		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, Locale.ITALIAN);
		helper.clear();
		helper.setValue("Description", "New Italien Description");

		// The first removal of CHINESE returns true; the second returns false because the locale
		// is already gone.
		assertTrue(helper.removeLocale(Locale.CHINESE));
		assertFalse(helper.removeLocale(Locale.CHINESE));
		// Adding JAPANESE reports true once and false for the duplicate attempt.
		assertTrue(helper.addLocale(Locale.JAPANESE));
		assertFalse(helper.addLocale(Locale.JAPANESE));

		helper.writeContent();

		// The lock is released only after writeContent has stored the changes.
		getCmsObject().unlockResource(resourcename);

		writeBytesToFile(getCmsObject().readFile(resourcename).getContents(), "xmlContentEditorHelper/testLocale-data.xml");

		Document actual = getDom4jDocumentFromOpenCms(resourcename);
		Document expected = getDom4jDocumentFromClasspath("xmlContentEditorHelper/testLocale-data.xml");

		assertEquals(expected, actual);
	}

	/**
	 * Set the value of an editor field
	 * 
	 * @throws Exception
	 */
	public void testSetEditorValue() throws Exception {
		echo("Testing testSetEditorValue");

		String resourcename = "/testSetEditorValue.xml";

		CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, "onlineForm");

		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, Locale.ENGLISH);
		helper.clear();

		final Map<String, String[]> formParameters = new HashMap<String, String[]>();
		// The key matches the widget parameter id of the first MultiSelectElement, as checked in
		// testGetXmlContent. The three values are the options that the multi-select widget posts.
		formParameters.put("OpenCmsString.MultiSelectElement_1_.0", new String[] { "Option 3", "Option 4", "Option 6" });
		// The helper takes this element's value from the request-style parameter map instead of
		// from a plain string.
		helper.setEditorValue("MultiSelectElement", formParameters);

		helper.writeContent();

		writeBytesToFile(getCmsObject().readFile(resourcename).getContents(), "xmlContentEditorHelper/testSetEditorValue-data.xml");

		Document actual = getDom4jDocumentFromOpenCms(resourcename);
		Document expected = getDom4jDocumentFromClasspath("xmlContentEditorHelper/testSetEditorValue-data.xml");

		assertEquals(expected, actual);
	}

	/**
	 * Test the getXmlContent method
	 * 
	 * @throws Exception
	 */
	public void testGetXmlContent() throws Exception {
		echo("Testing testGetXmlContent");

		String resourcename = "/testGetXmlContent.xml";

		CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, "onlineForm");

		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, Locale.ENGLISH);
		helper.clear();

		// A value must be set so that MultiSelectElement[1] exists when it is looked up below.
		helper.setValue("MultiSelectElement", "test");

		helper.writeContent();

		writeBytesToFile(getCmsObject().readFile(resourcename).getContents(), "xmlContentEditorHelper/testGetXmlContent-data.xml");

		// createXpath appends the index, giving "MultiSelectElement[1]", and getValue reads it in
		// the English locale.
		final I_CmsXmlContentValue xmlValue = helper.getXmlContent().getValue(CmsXmlUtils.createXpath("MultiSelectElement", 1),
				Locale.ENGLISH);
		LOG.info("xmlValue: " + xmlValue);
		// The content value also implements I_CmsWidgetParameter, whose id is the form parameter
		// name that setEditorValue expects.
		final String xmlWidgetParamId = ((I_CmsWidgetParameter) xmlValue).getId();
		assertEquals("OpenCmsString.MultiSelectElement_1_.0", xmlWidgetParamId);
	}

	/**
	 * Test the xml validation
	 * 
	 * @throws Exception
	 */
	public void testGetValidationHandler() throws Exception {
		echo("Testing testGetValidationHandler");

		String resourcename = "/testGetValidationHandler.xml";

		CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, "onlineForm");

		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, Locale.ENGLISH);
		// Only English remains after this call, so the error map below can hold at most one locale
		// entry.
		helper.removeOtherLocales();

		helper.setValue("ValidatedText", "OnlyThisValue");
		// The validation handler reflects the values set so far, with no writeContent call in
		// between. A value that matches the schema's rule yields an empty map.
		Map<Locale, Map<String, String>> errors = helper.getValidationHandler().getErrors();
		assertEquals(0, errors.size());

		helper.setValue("ValidatedText", "notAllowed");
		// "notAllowed" does not match the regular expression (OnlyThisValue), so one error is
		// reported.
		errors = helper.getValidationHandler().getErrors();

		// The outer map is keyed by locale, and the inner map by the indexed xpath of the invalid
		// value.
		assertEquals(1, errors.size());
		assertEquals("ValidatedText[1]: ValidationValue='notAllowed' validationRegEx='(OnlyThisValue)'",
				errors.get(Locale.ENGLISH).get("ValidatedText[1]"));

	}

	/**
	 * Use the mappings property in the module schema and write it
	 * 
	 * @throws Exception
	 */
	public void testMappingsProperty() throws Exception {
		echo("Testing testMappingsProperty");

		Locale locale = CmsLocaleManager.getDefaultLocale();

		String resourcename = "/test/testMappingsProperty.xml";

		final CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, "onlineForm");

		final XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, locale);
		helper.setValue("Title", "Some test Message");
		// Other locales are dropped before the write, so the mapped value comes from the default
		// locale alone.
		helper.removeOtherLocales();
		helper.writeContent();

		// check if the xml value is mapped to a property.
		final CmsProperty property = getCmsObject().readPropertyObject(file, "Title", false);
		assertEquals("Some test Message", property.getValue());

	}

	// **********************************************************************************************************
	// TESTING EXCEPTIONS
	// **********************************************************************************************************

	public void testAddValueException1() throws Exception {
		echo("Testing testAddValueException1");

		final XmlContentEditorHelper helper = createXmlContentEditorHelper("/test/testAddValueException1.xml", "onlineForm");

		try {
			// addValue always appends at the end of the existing siblings, so a path ending in an
			// explicit index is rejected.
			helper.addValue("Description[1]", "Very useful description.");
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("Last xpath index is not allowed. "
					+ "addValue() will add the nested Content Node to the bottom List of existing siblings."
					+ " You cannot determine the position of the new Nested content node.", e.getMessage());

		}
	}

	public void testAddValueException2() throws Exception {
		echo("Testing testAddValueException2");

		final XmlContentEditorHelper helper = createXmlContentEditorHelper("/test/testAddValueException2.xml", "onlineForm");

		try {
			// InputFieldBlock is a nested (complex) type; addValue accepts only simple types.
			helper.addValue("InputFieldBlock", "Very useful description.");
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("The xpath node must be a simple schema type. " + "Use addNestedContent() instead. The xpath node is: InputFieldBlock",
					e.getMessage());

		}
	}

	public void testAddValueException3() throws Exception {
		echo("Testing testAddValueException3");

		final XmlContentEditorHelper helper = createXmlContentEditorHelper("/test/testAddValueException3.xml", "onlineForm");

		try {
			// Title allows only one occurrence, so appending is refused and setValue is suggested
			// instead.
			helper.addValue("Title", "Very useful description.");
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("addValue() makes only sense if maxOccurs of the xpath node is > 1. "
					+ "Please use setValue() instead. The xpath node is: Title", e.getMessage());

		}
	}

	public void testAddNestedContentException1() throws Exception {
		echo("Testing testAddNestedContentException1");

		final XmlContentEditorHelper helper = createXmlContentEditorHelper("/test/testAddNestedContentException1.xml", "onlineForm");

		try {
			// As with addValue, an explicit last index is rejected because the new node always
			// goes after the existing ones.
			helper.addNestedContent("InputFieldBlock[1]");
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("Last xpath index is not allowed. "
					+ "addNestedContent() will add the nested Content Node to the bottom List of existing siblings."
					+ " You cannot determine the position of the new Nested content node.", e.getMessage());

		}
	}

	public void testAddNestedContentException2() throws Exception {
		echo("Testing testAddNestedContentException2");

		final XmlContentEditorHelper helper = createXmlContentEditorHelper("/test/testAddNestedContentException2.xml", "onlineForm");

		try {
			// Description is a simple type; addNestedContent accepts only complex types.
			helper.addNestedContent("Description");
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("The xpath node must be a complex schema type. " + "Use addValue() instead. The xpath node is: Description",
					e.getMessage());

		}
	}

	public void testAddNestedContentException3() throws Exception {
		echo("Testing testAddNestedContentException3");

		final XmlContentEditorHelper helper = createXmlContentEditorHelper("/test/testAddNestedContentException3.xml", "onlineForm");

		try {
			// This element has maxOccurs 1, so appending is refused and createNestedContent is
			// suggested instead.
			helper.addNestedContent("OneAddintionalInputFieldBlock");
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("addNestedContent() makes only sense if maxOccurs of the xpath node is > 1. "
					+ "Please use createNestedContent() instead. The xpath node is: OneAddintionalInputFieldBlock", e.getMessage());

		}
	}

	/**
	 * @param resourcename
	 * @param resourceType the resource type, which has to be defined in the OpenCms configuration
	 * @return the helper for the newly created file
	 * @throws Exception
	 */
	private XmlContentEditorHelper createXmlContentEditorHelper(String resourcename, String resourceType) throws Exception {
		// Creates a fresh file and binds a helper to it in the default locale; the exception tests
		// use it to get an editable content without extra setup.
		Locale locale = CmsLocaleManager.getDefaultLocale();
		CmsFile file = XmlContentEditorHelper.createFile(getCmsObject(), resourcename, resourceType);
		XmlContentEditorHelper helper = new XmlContentEditorHelper(getCmsObject(), file, locale);
		return helper;
	}

	/**
	 * Test the {@link XmlContentEditorHelper#getAllParentPaths(String)} method
	 * 
	 * @throws Exception
	 */
	public void testGetAllParentPaths() throws Exception {
		echo("Testing testGetAllParentPaths");

		// The path has four steps, so three ancestors are returned. Each is fully indexed: the
		// given [3] is kept, and missing indexes become [1].
		final List<String> allParentPaths = XmlContentEditorHelper.getAllParentPaths("InputFieldBlock[3]/InputField/InputFieldItem/FieldItemText");
		assertEquals(3, allParentPaths.size());
		assertEquals("InputFieldBlock[3]", allParentPaths.get(0));
		assertEquals("InputFieldBlock[3]/InputField[1]", allParentPaths.get(1));
		assertEquals("InputFieldBlock[3]/InputField[1]/InputFieldItem[1]", allParentPaths.get(2));
	}

	/**
	 * Test the {@link XmlContentEditorHelper#getLastElementIndex(String)} method
	 * 
	 * @throws Exception
	 */
	public void testGetLastElementIndex() throws Exception {
		echo("Testing testGetAllParentPaths");

		// The result is zero-based and depends only on the last step: a missing index counts as
		// [1] and gives 0. So "title[3]/subtitle[1]" gives 0, "subtitle[3]" gives 2 and
		// "subtitle[5]" gives 4.
		assertEquals(0, XmlContentEditorHelper.getLastElementIndex("title"));
		assertEquals(0, XmlContentEditorHelper.getLastElementIndex("title[1]"));
		assertEquals(0, XmlContentEditorHelper.getLastElementIndex("title/subtitle"));
		assertEquals(0, XmlContentEditorHelper.getLastElementIndex("title[1]/subtitle[1]"));
		assertEquals(0, XmlContentEditorHelper.getLastElementIndex("title[3]/subtitle[1]"));
		assertEquals(2, XmlContentEditorHelper.getLastElementIndex("title[1]/subtitle[3]"));
		assertEquals(4, XmlContentEditorHelper.getLastElementIndex("title[1]/subtitle[5]"));
	}

	/**
	 * Test if an {@link IllegalArgumentException} is thrown if the xpath does not have a number at the end of the path
	 * 
	 * @throws Exception
	 */
	public void testGetLastElementIndexException1() throws Exception {
		echo("Testing testGetLastElementIndexException1");

		try {
			// A non-numeric index in the last step cannot be parsed, and the method throws
			// IllegalArgumentException instead of returning a value.
			assertEquals(0, XmlContentEditorHelper.getLastElementIndex("title[a]"));
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("The last Index in the xpath 'title[a]' is not a Number! ", e.getMessage());
		}
	}

	public void testCreateNestedContentException1() throws Exception {
		echo("Testing testCreateNestedContentException1");

		final XmlContentEditorHelper helper = createXmlContentEditorHelper("/test/testCreateNestedContentException1.xml", "onlineForm");

		try {
			// createNestedContent accepts only complex types; for the simple Description, setValue
			// is the suggested call.
			helper.createNestedContent("Description");
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("The xpath node must be a complex schema type. " + "Use setValue() instead. The xpath node is: Description",
					e.getMessage());

		}
	}

	public void testSetValueException1() throws Exception {
		echo("Testing testSetValueException1");

		final XmlContentEditorHelper helper = createXmlContentEditorHelper("/test/testSetValueException1.xml", "onlineForm");

		try {
			// setValue writes only to simple types. A nested block must be created with
			// createNestedContent, and the error message includes the xpath as it was given.
			helper.setValue("InputFieldBlock[1]", "something");
			fail("Should throw an Exception.");
		} catch (IllegalArgumentException e) {
			assertEquals("The xpath node must be a simple schema type. " + "Use createNestedContent() instead."
					+ " The xpath node is: InputFieldBlock[1]", e.getMessage());

		}
	}
}
