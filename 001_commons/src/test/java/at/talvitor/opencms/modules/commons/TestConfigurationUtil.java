/*
 * Tests ConfigurationUtil.getConfiguration against a CmsConfigurationManager loaded from a fresh
 * copy of a classpath test directory. Each test starts with a manager holding one configuration
 * and asks for another configuration class. It then checks that the configuration was added,
 * raising the count from 1 to 2, and that the XML generated for both the manager and the new
 * configuration matches expected files. The malformed case expects null and no added
 * configuration.
 */
package at.talvitor.opencms.modules.commons;

import at.talvitor.opencms.testing.lang.ClassTestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.configuration.CmsImportExportConfiguration;
import org.opencms.configuration.I_CmsXmlConfiguration;
import org.opencms.test.OpenCmsTestCase;
import org.opencms.test.OpenCmsTestProperties;
import org.opencms.xml.CmsXmlEntityResolver;
import org.opencms.xml.CmsXmlException;
import org.opencms.xml.CmsXmlUtils;
import org.xml.sax.InputSource;

public class TestConfigurationUtil extends TestCase {

    public void testGetConfigurationHappyPath() throws Exception {
        // With no input stream given, the import/export configuration's generated XML must still
        // match opencms-importexport.xml from testconfig1.
        CmsConfigurationManager manager = createCmsConfigurationManager("testconfig1");
        assertEquals(1, manager.getConfigurations().size());

        Class<? extends I_CmsXmlConfiguration> clazz = CmsImportExportConfiguration.class;
        CmsImportExportConfiguration config = (CmsImportExportConfiguration) ConfigurationUtil.getConfiguration(manager,
                clazz);
        assertNotNull(config);
        assertEquals(2, manager.getConfigurations().size());

        String expectedResult = getPackageClasspath() + "/testconfig1/expected-opencms.xml";
        assertXmlConfig(manager, manager, expectedResult);
        String importExportConfig = getPackageClasspath() + "/testconfig1/opencms-importexport.xml";
        assertXmlConfig(manager, config, importExportConfig);
    }

    public void testGetConfigurationCreateConfig() throws Exception {
        // The manager comes from testconfig2, but the stream is testconfig1's import/export file,
        // so the checks show that the new configuration's content comes from the stream passed in.
        CmsConfigurationManager manager = createCmsConfigurationManager("testconfig2");
        assertEquals(1, manager.getConfigurations().size());

        Class<? extends I_CmsXmlConfiguration> clazz = CmsImportExportConfiguration.class;
        String importExportConfig = getPackageClasspath() + "/testconfig1/opencms-importexport.xml";

        InputStream is = getClassLoader().getResourceAsStream(importExportConfig);
        CmsImportExportConfiguration config = (CmsImportExportConfiguration) ConfigurationUtil.getConfiguration(manager,
                clazz, is);
        // The test closes the stream itself after getConfiguration returns, so the caller keeps
        // ownership of it.
        IOUtils.closeQuietly(is);
        assertNotNull(config);
        assertEquals(2, manager.getConfigurations().size());

        String expectedResult = getPackageClasspath() + "/testconfig1/expected-opencms.xml";
        assertXmlConfig(manager, manager, expectedResult);
        assertXmlConfig(manager, config, importExportConfig);
    }

    public void testGetConfigurationCreateDefaultConfig() throws Exception {
        CmsConfigurationManager manager = createCmsConfigurationManager("testconfig2");
        assertEquals(1, manager.getConfigurations().size());

        // DummyCmsXmlConfiguration is requested without a stream, and its output is compared with
        // default-testconfig.xml from the package root rather than from a test directory.
        Class<? extends I_CmsXmlConfiguration> clazz = DummyCmsXmlConfiguration.class;
        DummyCmsXmlConfiguration config = (DummyCmsXmlConfiguration) ConfigurationUtil.getConfiguration(manager, clazz);
        assertNotNull(config);
        assertEquals(2, manager.getConfigurations().size());

        String expectedResult = getPackageClasspath() + "/testconfig2/expected-opencms.xml";
        assertXmlConfig(manager, manager, expectedResult);
        String dummyConfig = getPackageClasspath() + "/default-testconfig.xml";
        assertXmlConfig(manager, config, dummyConfig);
    }

    public void testGetConfigurationMalformedConfig() throws Exception {
        CmsConfigurationManager manager = createCmsConfigurationManager("testconfig2");
        // The document stops after its opening tags, so parsing fails; getConfiguration must
        // return null and leave the manager at one configuration.
        InputStream is = new ByteArrayInputStream("<opencms><importexport>".getBytes("UTF-8"));
        assertNull(ConfigurationUtil.getConfiguration(manager, CmsImportExportConfiguration.class, is));
        assertEquals(1, manager.getConfigurations().size());
    }

    public void testHiddenConstructor() {
        assertTrue(ClassTestUtils.isDefaultConstructorHidden(ConfigurationUtil.class));
    }

    /**
     * Generates the XML for actualConfig through the manager and parses the expected resource with
     * a CmsXmlEntityResolver. Both documents are given the configuration's file name, and then
     * they are compared with OpenCmsTestCase's document assertEquals.
     */
    private void assertXmlConfig(CmsConfigurationManager manager, I_CmsXmlConfiguration actualConfig, String expectedResult)
            throws CmsXmlException {
        Document outputDoc = manager.generateXml(actualConfig);
        outputDoc.setName(actualConfig.getXmlFileName());

        InputStream is = getClassLoader().getResourceAsStream(expectedResult);
        InputSource source = new InputSource(is);
        Document inputDoc = CmsXmlUtils.unmarshalHelper(source, new CmsXmlEntityResolver(null));
        inputDoc.setName(actualConfig.getXmlFileName());
        IOUtils.closeQuietly(is);

        // The generated XML is printed between separator lines so it can be compared by eye when
        // the assertion fails.
        System.out.println("---");
        System.out.println(CmsXmlUtils.marshal(outputDoc, "UTF-8"));
        System.out.println("---");
        // A throwaway OpenCmsTestCase is built only to reach its document-comparing assertEquals.
        new OpenCmsTestCase("test").assertEquals(outputDoc, inputDoc);
    }

    private ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Deletes any earlier copy and then copies the named classpath directory into
     * ./target/test-opencms-commons, so each test loads from a fresh directory. Changes made
     * through getConfiguration therefore never reach the source resources or another test.
     */
    private CmsConfigurationManager createCmsConfigurationManager(String testCase) throws Exception {
        String inputFile = OpenCmsTestProperties.getResourcePathFromClassloader(getPackageClasspath() + "/" + testCase);
        File srcDir = new File(inputFile);
        File destDir = new File("./target/test-opencms-commons/" + testCase);
        FileUtils.deleteQuietly(destDir);
        FileUtils.copyDirectory(srcDir, destDir);

        CmsConfigurationManager manager = new CmsConfigurationManager(destDir.getAbsolutePath());
        assertNotNull(manager);
        manager.loadXmlConfiguration();
        return manager;
    }

    private String getPackageClasspath() {
        // Turns the package name into a resource path, for example
        // "at.talvitor.opencms.modules.commons" into "at/talvitor/opencms/modules/commons".
        return this.getClass().getPackage().getName().replace('.', '/');
    }
}
