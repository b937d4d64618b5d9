/*
 * Checks that OpenCms XML configuration files written out again from their parsed form match the
 * originals. The test loads every configuration from a classpath test folder, regenerates each
 * one's XML and compares it with a fresh parse of its source file. While it runs, INFO logging
 * from CommonsConfiguration and the org.opencms.init category goes to an in-memory appender, and
 * all logging changes are restored afterwards.
 */
package at.talvitor.opencms.modules.commons.config;

import at.talvitor.opencms.testing.log4j.InMemmoryAppender;
import at.talvitor.opencms.testing.log4j.Log4jModifier;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.dom4j.Document;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.configuration.I_CmsXmlConfiguration;
import org.opencms.test.OpenCmsTestCase;
import org.opencms.test.OpenCmsTestProperties;
import org.opencms.xml.CmsXmlEntityResolver;
import org.opencms.xml.CmsXmlUtils;
import org.xml.sax.InputSource;

public class TestCommonsConfiguration extends OpenCmsTestCase{

	private static final Log LOG = LogFactory.getLog(TestCommonsConfiguration.class);

	public TestCommonsConfiguration(String name)
	{
		super(name, false);
	}

	/**
	 * Collects the log output redirected in setUp, one instance per test object.
	 */
	private final InMemmoryAppender testAppender = new InMemmoryAppender();

	@Override
	protected void setUp(){
		Log4jModifier.setAppender(CommonsConfiguration.class, testAppender);
		Log4jModifier.setLevel(CommonsConfiguration.class, Level.INFO);
		Log4jModifier.setAppender("org.opencms.init", testAppender);
		Log4jModifier.setLevel("org.opencms.init", Level.INFO);
	}

	@Override
	protected void tearDown(){
		// Undoes every appender and level change from setUp so later tests see the normal logging
		// setup.
		Log4jModifier.restoreAll();
	}

	public void testLoadAndStoreXmlConfiguration() throws Exception
	{
		String baseFolder = OpenCmsTestProperties.getResourcePathFromClassloader("at/talvitor/opencms/modules/commons/config/");
		LOG.info("baseFolder: " + baseFolder);

		URL baseUrl = new File(baseFolder).toURI().toURL();
		LOG.info("baseUrl: " + baseUrl);

		CmsConfigurationManager manager = new CmsConfigurationManager(baseFolder);
		manager.loadXmlConfiguration();

		List<I_CmsXmlConfiguration> allConfigurations = new ArrayList<I_CmsXmlConfiguration>();
		// The manager is itself a configuration with its own XML file, so it is checked along with
		// the configurations it loaded.
		allConfigurations.add(manager);
		allConfigurations.addAll(manager.getConfigurations());

		for (I_CmsXmlConfiguration config : allConfigurations) {
			// The file name is appended directly, so baseFolder must already end with a path
			// separator.
			String xmlOrigFile = baseFolder + config.getXmlFileName();

			System.out.println("\nConfiguration instance: " + config + ":");
			System.out.println("xmlOrigFile: " + xmlOrigFile + ":");

			Document outputDoc = manager.generateXml(config);
			outputDoc.setName(config.getXmlFileName());

			FileInputStream in = new FileInputStream(xmlOrigFile);
			Document inputDoc;
			try {
				inputDoc = CmsXmlUtils.unmarshalHelper(new InputSource(in), new CmsXmlEntityResolver(null));
			} finally {
				// Closes the file even when parsing throws.
				in.close();
			}

			System.out.println("---");
			System.out.println(CmsXmlUtils.marshal(outputDoc, "UTF-8"));
			System.out.println("---");

			assertEquals(outputDoc, inputDoc);
		}
	}
}
