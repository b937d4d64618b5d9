package at.talvitor.opencms.testing;

import at.talvitor.opencms.testing.lang.ClasspathTestUtils;
import at.talvitor.opencms.testing.servlet.ExpressionLanguageUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.taglibs.standard.lang.jstl.ELException;
import org.dom4j.Document;
import org.opencms.file.CmsFile;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;
import org.opencms.test.AllTests;
import org.opencms.test.OpenCmsTestCase;
import org.opencms.test.OpenCmsTestProperties;
import org.opencms.xml.CmsXmlEntityResolver;
import org.opencms.xml.CmsXmlUtils;
import org.opencms.xml.I_CmsXmlDocument;
import org.opencms.xml.content.CmsXmlContentFactory;
import org.xml.sax.InputSource;

/**
 * Abstract TestCase for all Tests using the OpenCms Module and Classpath Utilities.
 *
 */
public abstract class AbstractOpenCmsTestCase extends OpenCmsTestCase {

    /**
     * Constructor for this test.
     *
     * @param test
     *            The name of the test
     * @param initialize
     * @see OpenCmsTestCase#OpenCmsTestCase
     */
    public AbstractOpenCmsTestCase(final String test, final boolean initialize) {
        super(test, initialize);
    }

    /**
     * Constructor for this test.
     *
     * @param test
     *            The name of the test
     * @see OpenCmsTestCase#OpenCmsTestCase
     */
    public AbstractOpenCmsTestCase(final String test) {
        this(test, true);
    }

    /**
     *
     * @param testClass
     *            The class that has test methods
     * @param importFolder
     *            The import folder to use, e.g. "webapp/WEB-INF"
     * @param targetFolder
     *            The target folder to use, e.g. "target/test-opencms/example"
     * @return the setup test
     */
    public static Test createSuite(final Class<? extends Test> testClass, final String importFolder, final String targetFolder) {
        // use the test settings from the org.opencms-test Module (it has to be dependent)
        OpenCmsTestProperties.initialize(AllTests.TEST_PROPERTIES_PATH);

        // collect all tests
        final TestSuite suite = new TestSuite(testClass);
        // init test setup
        // Unlike the module variant, this setup imports no modules. It only starts OpenCms once
        // before the whole suite and stops it once after.
        return new OpenCmsTestSetup(suite, importFolder, targetFolder);
    }

    /**
     * Get the File to the given Resource on the Classpath.
     *
     * @param resourceName
     *            The Name of the Resource.
     * @return the resource as dom4j document.
     * @throws Exception
     */
    protected Document getDom4jDocumentFromClasspath(final String resourceName) throws Exception {
        // Reads the whole resource into memory. The lookup is relative to the package of the
        // concrete test class.
        final InputStream is = new ByteArrayInputStream(readBytesFromClasspath(resourceName));

        final InputSource source = new InputSource(is);
        return CmsXmlUtils.unmarshalHelper(source, new CmsXmlEntityResolver(null));
    }

    /**
     * Get the dom4j Object for the XmlContent in OpenCms.
     *
     * @param resourceName
     * @return the document, or null if the content has no locales
     * @throws Exception
     */
    protected Document getDom4jDocumentFromOpenCms(final String resourceName) throws Exception {
        final CmsFile file = getCmsObject().readFile(resourceName);
        final I_CmsXmlDocument document = CmsXmlContentFactory.unmarshal(getCmsObject(), file);
        final List<Locale> locales = document.getLocales();
        if (locales.isEmpty()) {
            return null;
        }
        // Only the first locale and its first value are used. The result is the whole dom4j
        // document owning that element, not the element itself. A first locale with no values
        // makes get(0) throw IndexOutOfBoundsException.
        return document.getValues(locales.get(0)).get(0).getElement().getDocument();
    }

    protected CmsJspActionElement createCmsJspActionElement(final String xmlFilePath) throws CmsException {

        // Logs in with fixed credentials and passes no request parameters.
        return CmsJspActionElementFactory.createCmsJspActionElement(xmlFilePath, "Admin", "admin");

    }

    protected Set<String> getModuleNames() {
        return OpenCms.getModuleManager().getModuleNames();
    }

    /**
     * Checks if the evaluation result of expression is <code>true</code>.
     *
     * @param expression
     * @param context
     * @throws ELException
     */
    protected void assertTrue(final String expression, final Map<String, Object> context) throws ELException {
        assertExpression(true, expression, context);
    }

    /**
     * Checks if the evaluation result of expression is <code>false</code>.
     *
     * @param expression
     * @param context
     * @throws ELException
     */
    protected void assertFalse(final String expression, final Map<String, Object> context) throws ELException {
        assertExpression(false, expression, context);
    }

    /**
     * Checks if the evaluation result of expression is <code>expected</code>.
     *
     * @param expression
     * @param context
     * @throws ELException
     */
    private void assertExpression(final boolean expectedResult, final String expression, final Map<String, Object> context) throws ELException {
        // The value is requested as Boolean. A null result fails with a NullPointerException on
        // unboxing, not with an assertion failure.
        assertEquals(
                        expectedResult,
                        ((Boolean) ExpressionLanguageUtil.evaluateExpressionLanguage(expression, context, Boolean.class)).booleanValue());
    }

    /**
     * Checks if the evaluation result of expression is <code>expected</code>.
     *
     * @param expression
     * @param context
     * @throws ELException
     */
    protected void assertExpression(final Object expectedResult, final String expression, final Map<String, Object> context) throws ELException {
        // Compares the raw evaluated object with equals, so the expected type must match: an
        // Integer 1 never equals a Long 1.
        assertEquals(expectedResult, ExpressionLanguageUtil.evaluateExpressionLanguage(expression, context, Object.class));
    }

    protected void assertExpression(final String expectedResult, final String expression, final Map<String, Object> context) throws ELException {
        // A String expected value selects this overload at compile time. A String held in an
        // Object variable goes to the Object overload instead.
        final String result = ExpressionLanguageUtil.evaluateExpressionLanguage(expression, context);
        assertEquals(expectedResult, result);
    }

    /**
     * Removes all line endings from the expected and actual result so that you can use multine String in TestClasses without bothering.
     *
     * @param expectedResult
     * @param expression
     * @param context
     * @throws ELException
     */
    protected void assertExpressionWithoutLineendings(final String expectedResult, final String expression, final Map<String, Object> context)
                    throws ELException {
        final String result = ExpressionLanguageUtil.evaluateExpressionLanguage(expression, context);
        assertEqualsWithoutLineendings(expectedResult, result);
    }

    /**
     * Removes all line endings from the expected and actual result so that you can use multine String in TestClasses without bothering.
     *
     * @param expected
     * @param actual
     */
    protected void assertEqualsWithoutLineendings(final String expected, final String actual) {
        final String expectedNew = removeLineendings(expected);
        final String actualNew = removeLineendings(actual);
        // Only line breaks are stripped and other whitespace is kept, so indentation in either
        // string still counts.
        assertEquals(expectedNew, actualNew);
    }

    /**
     * Removes \r\n.
     *
     * @param str
     * @return the string without line endings
     */
    private String removeLineendings(final String str) {
        // Removes every CR and LF anywhere, not only at line ends: "a\r\nb\n" becomes "ab". A null
        // input stays null.
        String result = StringUtils.remove(str, '\r');
        result = StringUtils.remove(result, '\n');
        return result;
    }

    /**
     * Get the File to the given Resource on the Classpath.
     *
     * @param resourceName
     *            The Name of the Resource.
     * @return the resource as String
     */
    protected String readStringFromClasspath(final String resourceName) throws IllegalStateException {
        // If you use this, then the resource has to be in the same Package like the TestCase
        final Package currentPackage = this.getClass().getPackage();

        // getClass() returns the runtime subclass, so the resource must sit in the subclass's
        // package, not in this class's package.
        return ClasspathTestUtils.readStringFromClasspath(currentPackage, resourceName, getReadStringEncoding());
    }

    /**
     * Get the File to the given Resource on the Classpath.
     *
     * @param resourceName
     *            The Name of the Resource.
     * @return the resource as byte array
     */
    protected byte[] readBytesFromClasspath(final String resourceName) throws IllegalStateException {
        // If you use this, then the resource has to be in the same Package like the TestCase
        final Package currentPackage = this.getClass().getPackage();

        // Resolved the same way as readStringFromClasspath, relative to the concrete test class's
        // package.
        return ClasspathTestUtils.readBytesFromClasspath(currentPackage, resourceName);
    }

    /**
     * Write the File to the test temp folder.
     *
     * @param fileData
     *            The File Data to write
     * @param fileName
     *            The File name, e.g. "foo.xml"
     * @throws IOException
     *             if the File can't be written
     */
    protected void writeBytesToFile(final byte[] fileData, final String fileName) throws IOException {
        // The file name resolves under getTestTempFolder(). An existing file is overwritten and
        // missing parent directories are created.
        FileUtils.writeByteArrayToFile(new File(getTestTempFolder(), fileName), fileData);
    }

    /**
     * Write the File to the test temp folder.
     *
     * @param fileData
     *            The File Data to write
     * @param fileName
     *            The File name, e.g. "foo.xml"
     * @throws IOException
     *             if the File can't be written
     */
    protected void writeStringToFile(final String fileData, final String fileName) throws IOException {
        // The encoding comes from the overridable getWriteStringEncoding. Reading uses
        // getReadStringEncoding independently, so overriding one does not change the other.
        FileUtils.writeStringToFile(new File(getTestTempFolder(), fileName), fileData, getWriteStringEncoding());
    }

    /**
     * The encoding to write a file for example "UTF-8".
     * @return the Encoding
     */
    protected String getWriteStringEncoding() {
        return "UTF-8";
    }

    /**
     * The encoding to read a file for example "UTF-8".
     * @return the Encoding
     */
    protected String getReadStringEncoding() {
        return "UTF-8";
    }

    /**
     * Where to write files.
     *
     * @return Target Folder
     */
    protected File getTestTempFolder() {
        // This is a relative path, so it resolves against the JVM working directory. A new File
        // object is returned on every call.
        return new File("target/test-opencms-temp/");
    }

}
