package at.talvitor.opencms.modules.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.configuration.I_CmsXmlConfiguration;
import org.opencms.main.OpenCms;
import org.opencms.security.CmsSecurityException;
import org.opencms.security.Messages;
import org.opencms.xml.CmsXmlEntityResolver;
import org.opencms.xml.CmsXmlErrorHandler;
import org.xml.sax.SAXException;

/**
 * Configuration Util to load the configuration from a default file when it doesn't exist
 * 
 */
public final class ConfigurationUtil {

    /** the indentation Factor of the <code>XMLWriter</code> producing the <code>opencms.xml</code> file output. */
    private static final int XML_CONFIG_INDENT_SIZE = 4;

    /** The log object for this class. */
    private static final Log LOG = LogFactory.getLog(ConfigurationUtil.class);

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private ConfigurationUtil() {
    }

    /**
     * Gets the configuration for the given class. If the configuration doesn't exist, this method will try to load the configuration from
     * {@link #loadXmlConfiguration(URL, I_CmsXmlConfiguration, InputStream)}
     * 
     * @param configurationManager
     *            the configuration manager holding the configurations
     * @param clazz
     *            the configuration class
     * @return the configuration, or <code>null</code> if it could not be loaded
     * @throws CmsSecurityException
     *             if the startup of OpenCms has already finished
     */
    public static I_CmsXmlConfiguration getConfiguration(final CmsConfigurationManager configurationManager,
            final Class<? extends I_CmsXmlConfiguration> clazz) throws CmsSecurityException {
        return getConfiguration(configurationManager, clazz, null);
    }

    /**
     * Gets the configuration for the given class. If the configuration doesn't exist, this method will try to load the configuration from
     * {@link #loadXmlConfiguration(URL, I_CmsXmlConfiguration, InputStream)}
     * 
     * @param configurationManager
     *            the configuration manager holding the configurations
     * @param clazz
     *            the configuration class
     * @param defaultConfiguration
     *            the default configuration which will be used instead of the default file resource
     * @return the configuration, or <code>null</code> if it could not be loaded
     * @throws CmsSecurityException
     *             if the startup of OpenCms has already finished
     */
    public static I_CmsXmlConfiguration getConfiguration(final CmsConfigurationManager configurationManager,
            final Class<? extends I_CmsXmlConfiguration> clazz, final InputStream defaultConfiguration)
            throws CmsSecurityException {
        // Only allowed up to RUNLEVEL_2_INITIALIZING; once startup has moved past that level, this
        // throws.
        if (OpenCms.getRunLevel() > OpenCms.RUNLEVEL_2_INITIALIZING) {
            throw new CmsSecurityException(Messages.get().container("ERR_STARTUP_FINISHED_0"));
        }

        I_CmsXmlConfiguration config = configurationManager.getConfiguration(clazz);
        if (config == null) {
            File backupFolder = configurationManager.getBackupFolder();
            File baseFolder = backupFolder.getParentFile();
            try {
                config = clazz.newInstance();
                // Registered before writeConfiguration, which generates the manager's XML from the
                // configurations it holds, so the new one can be part of the written file.
                configurationManager.addConfiguration(config);
                // File.toURI ends with a slash only when the folder exists as a directory. Without
                // that slash, resolving the file name in loadXmlConfiguration would replace the
                // folder's last segment instead of going inside it.
                loadXmlConfiguration(baseFolder.toURI().toURL(), config, defaultConfiguration);
                writeConfiguration(configurationManager, baseFolder);

            } catch (InstantiationException e) {
                LOG.error(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                LOG.error(e.getMessage(), e);
            } catch (SAXException e) {
                configurationManager.getConfigurations().remove(config);
                LOG.error(e.getMessage(), e);
            } catch (IOException e) {
                configurationManager.getConfigurations().remove(config);
                LOG.error(e.getMessage(), e);
            }

            // Exceptions above are only logged, and an instance that could not be loaded is taken
            // out of the manager again, so the result is read back from the manager rather than
            // taken from the local instance. After a failure it is null.
            config = configurationManager.getConfiguration(clazz);
        }
        return config;
    }

    /**
     * Writes the given <code>CmsConfigurationManager</code> as XML to its configuration file in the given base folder.<p>
     * 
     * Errors while writing are logged.
     */
    private static void writeConfiguration(final CmsConfigurationManager configuration, final File baseFolder) {
        File file = new File(baseFolder, configuration.getXmlFileName());
        if (LOG.isDebugEnabled()) {
            LOG.debug(org.opencms.configuration.Messages.get().getBundle()
                    .key("LOG_WRITE_CONFIG_XMLFILE_1", file.getAbsolutePath()));
        }
        Document config = configuration.generateXml(configuration);

        XMLWriter writer = null;
        // use "pretty print" format
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setIndentSize(XML_CONFIG_INDENT_SIZE);
        // Keeps whitespace inside text nodes exactly as generated.
        format.setTrimText(false);
        // Sets both the encoding declared in the XML header and the encoding of the written bytes.
        format.setEncoding("UTF-8");
        try {

            // FileOutputStream truncates an existing file, so the manager's XML file is fully
            // rewritten.
            OutputStream out = new FileOutputStream(file);
            writer = new XMLWriter(out, format);
            writer.write(config);
            writer.flush();
            if (LOG.isInfoEnabled()) {
                LOG.info(org.opencms.configuration.Messages.get().getBundle()
                        .key("LOG_WRITE_CONFIG_SUCCESS_2", file.getAbsolutePath(),
                                configuration.getClass().getName()));
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOG.info(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Loads the XML configuration values into a configuration implementation of {@link I_CmsXmlConfiguration}. If the xml configuration file doesn't exist, this method will try to
     * load the default configuration specified by {@link #getDefaultConfigurationPath(I_CmsXmlConfiguration)} from classpath and store it into the file
     * 
     * @param url
     *            the base URL containing the xml file
     * @param configuration
     *            the xml configuration implementation
     * @param defaultConfiguration
     *            the default configuration which will be used instead of the default file resource
     * @throws SAXException
     *             thrown if the underlying xml parser has errors
     * @throws IOException
     *             thrown if the underlying xml parser can't access the xml file
     */
    private static void loadXmlConfiguration(final URL url, final I_CmsXmlConfiguration configuration,
            final InputStream defaultConfiguration) throws SAXException, IOException {
        URL fileUrl = new URL(url, configuration.getXmlFileName());
        if (LOG.isDebugEnabled()) {
            LOG.debug(org.opencms.configuration.Messages.get().getBundle()
                    .key("LOG_LOAD_CONFIG_XMLFILE_1", fileUrl));
        }

        // FileUtils.toFile returns null for URLs that are not of the file protocol, so the base
        // URL must point to a local folder. An existing file is never replaced by the default
        // below.
        File xmlFile = FileUtils.toFile(fileUrl);
        // create the config file from the default configuration if it doesn't exist yet
        if (!xmlFile.exists()) {

            // without a given default configuration, read it from the classpath
            if (defaultConfiguration == null) {
                InputStream is = null;
                try {
                    String defaultConfig = getDefaultConfigurationPath(configuration);
                    LOG.info("Read default config from Classpath: " + defaultConfig);
                    is = Thread.currentThread().getContextClassLoader().getResourceAsStream(defaultConfig);
                    if (is != null) {
                        writeDefaultConfiguration(is, xmlFile);
                        LOG.info("Write successfull default config to File: " + xmlFile.getAbsolutePath());

                    } else {
                        // No file is written in this case, so opening it for parsing below throws
                        // an IOException, which getConfiguration logs.
                        LOG.info("defaultconfig not found");
                    }
                } finally {
                    // Only the classpath stream opened above is closed here; closeQuietly also
                    // accepts null when the resource was not found.
                    IOUtils.closeQuietly(is);
                }
            } else {
                // The caller's stream is read to the end but not closed here; closing it stays
                // with the caller.
                writeDefaultConfiguration(defaultConfiguration, xmlFile);
            }
        }

        // create and initialize a new Digester object to digest the XML file
        Digester digester = new Digester();
        digester.setUseContextClassLoader(true);
        digester.setValidating(true);

        // the following "hack" makes sure the OpenCms default DTD is used if no other is given
        digester.setEntityResolver(new CmsXmlEntityResolver(null));

        // must set namespace to null to allow support for several XSD versions
        digester.setRuleNamespaceURI(null);

        // add a correct error handler
        digester.setErrorHandler(new CmsXmlErrorHandler(fileUrl.getFile()));

        // add this class to the Digester
        digester.push(configuration);

        // create rule set for parsing the XML file
        configuration.addXmlDigesterRules(digester);

        // start the parsing
        InputStream in = fileUrl.openStream();
        try {
            // The rules added by the configuration fill the instance pushed above while the file
            // is parsed.
            digester.parse(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Builds the classpath location of the default configuration for the given configuration: the file <code>default-</code> followed by
     * {@link I_CmsXmlConfiguration#getXmlFileName()} in the package of the implementation of {@link I_CmsXmlConfiguration}.
     * 
     * @param configuration
     *            the xml configuration implementation
     * @return the classpath location of the default configuration
     */
    private static String getDefaultConfigurationPath(final I_CmsXmlConfiguration configuration) {
        // Example: an implementation in package org.example.cfg with file name sample.xml gives
        // "org/example/cfg/default-sample.xml". There is no leading slash, since class loader
        // resource names are taken from the root without one.
        String defaultConfig = configuration.getClass().getPackage().getName().replace('.', '/');
        defaultConfig += "/default-";
        defaultConfig += configuration.getXmlFileName();
        return defaultConfig;
    }

    private static void writeDefaultConfiguration(final InputStream defaultConfiguration, final File xmlFile)
            throws IOException {
        // The whole default is read into memory before writing; writeByteArrayToFile creates
        // missing parent folders and replaces any existing file.
        byte[] data = IOUtils.toByteArray(defaultConfiguration);
        FileUtils.writeByteArrayToFile(xmlFile, data);
    }
}
