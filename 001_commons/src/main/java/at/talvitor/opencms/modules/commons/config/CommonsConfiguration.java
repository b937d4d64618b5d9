/*
 * Maps the params section of an OpenCms XML configuration file to a name/value map and offers it
 * through static methods. While parsing, the Digester rules call addParam once for each param
 * element. When the configuration is saved, generateXml writes the map back out. The static init
 * must run during startup, at run level 2 or lower, and it remembers the configuration manager.
 * Every static accessor then asks that manager for the CommonsConfiguration instance, so calling
 * one before init succeeds fails. Edits made through setParam and removeParam need an
 * administrator, and they stay in memory until writeConfiguration is called.
 */
package at.talvitor.opencms.modules.commons.config;

import at.talvitor.opencms.modules.commons.ConfigurationUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.dom4j.Element;
import org.opencms.configuration.A_CmsXmlConfiguration;
import org.opencms.configuration.CmsConfigurationException;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;
import org.opencms.security.CmsRole;
import org.opencms.security.Messages;

/**
 * Holds name/value params read from the commons section of talvitor-commons.xml, with static
 * access after init.
 */
public class CommonsConfiguration extends A_CmsXmlConfiguration {

    public static final String CONFIGURATION_DTD_NAME = "talvitor-commons.dtd";
    public static final String DEFAULT_XML_FILE_NAME = "talvitor-commons.xml";
    public static final String DTD_LOCATION = "at/talvitor/opencms/modules/commons/config/";
    public static final String N_COMMONS = "commons";
    public static final String N_PARAMS = "params";

    /**
     * Once set, this makes any later init call do nothing, even if it passes a different manager.
     */
    private static boolean isInitialized;
    private static CmsConfigurationManager configManager;

    /**
     * This map is filled by addParam during parsing. If a name appears twice, the later value
     * overwrites the earlier one. Because it is a HashMap, generateXml writes the entries in no
     * defined order.
     */
    private final Map<String, String> params;

    public CommonsConfiguration() {

        super();
        setXmlFileName(DEFAULT_XML_FILE_NAME);
        this.params = new HashMap<>();

    }

    @Override
    public void addXmlDigesterRules(final Digester digester) {

        // push "this" on the stack
        digester.push(this);
        // This pattern matches commons/params/param at any depth. For example, a param element
        // with name "x" and text "y" leads to the call addParam("x", "y").
        final String paramPattern = "*/" + CommonsConfiguration.N_COMMONS +
                                    "/" + CommonsConfiguration.N_PARAMS + "/param";
        // The name attribute becomes the first argument and the element's body text the second.
        digester.addCallMethod(paramPattern, "addParam", 2);
        digester.addCallParam(paramPattern, 0, "name");
        digester.addCallParam(paramPattern, 1);

    }

    public void addParam(final String key, final String value) {

        this.params.put(key, value);

    }

    @Override
    public Element generateXml(final Element parent) {

        final Element commonsNode = parent.addElement(CommonsConfiguration.N_COMMONS);
        final Element paramsNode = commonsNode.addElement(CommonsConfiguration.N_PARAMS);

        // Each entry becomes a param element with a name attribute and text, the same shape the
        // Digester pattern reads, so the written file parses back to the same map.
        for (final Map.Entry<String, String> paramEntry : this.params.entrySet()) {
            final Element par = paramsNode.addElement("param");
            par.addAttribute("name", paramEntry.getKey());
            par.setText(paramEntry.getValue());
        }

        return commonsNode;

    }

    @Override
    public String getDtdFilename() {

        return CommonsConfiguration.CONFIGURATION_DTD_NAME;

    }

    @Override
    public String getDtdSystemLocation() {

        return CommonsConfiguration.DTD_LOCATION;

    }

    @Override
    protected void initMembers() {

        // nothing to do here
    }

    public static void init(final CmsConfigurationManager configurationManager) {

        // only allowed while OpenCms is still starting up (run level 2 or lower)
        if (OpenCms.getRunLevel() > OpenCms.RUNLEVEL_2_INITIALIZING) {
            // Past this run level, startup is over and the configuration may no longer be
            // initialized.
            throw new IllegalStateException(Messages.get().container("ERR_STARTUP_FINISHED_0").key());
        }

        if (!CommonsConfiguration.isInitialized) {
            try {
                // Any failure is wrapped and rethrown. Because isInitialized stays false, a later
                // call can try again.
                ConfigurationUtil.getConfiguration(configurationManager, CommonsConfiguration.class);
                CommonsConfiguration.configManager = configurationManager;
                CommonsConfiguration.isInitialized = true;
            } catch (final Exception e) {
                throw new IllegalStateException("Error initializing the Commons Configuration", e);
            }
        }

    }

    private static CommonsConfiguration getInstance() {

        // Throws a NullPointerException if init has not completed, because configManager is still
        // null.
        return (CommonsConfiguration) CommonsConfiguration.configManager.getConfiguration(CommonsConfiguration.class);

    }

    public static String getParam(final String propertyName) {

        return CommonsConfiguration.getParam(propertyName, null);

    }

    /**
     * A missing name and a name mapped to null both give the default. For example, getParam("x",
     * "d") returns "d" when "x" is absent.
     */
    public static String getParam(final String propertyName, final String defaultValue) {

        final String propertyValue = CommonsConfiguration.getParams().get(propertyName);
        if (propertyValue != null) {
            return propertyValue;
        } else {
            return defaultValue;
        }
    }

    public static Map<String, String> getParams() {

        // Callers get a read-only view of the live map, so later setParam or removeParam calls
        // show through it.
        return Collections.unmodifiableMap(CommonsConfiguration.getInstance().params);
    }

    public static void setParam(final CmsObject cms, final String key, final String value) {

        CommonsConfiguration.checkPermission(cms);
        // The change is held in memory only and is lost on restart unless writeConfiguration runs.
        CommonsConfiguration.getInstance().params.put(key, value);

    }

    public static void removeParam(final CmsObject cms, final String key) {

        CommonsConfiguration.checkPermission(cms);
        CommonsConfiguration.getInstance().params.remove(key);

    }

    @SuppressWarnings("unchecked")
    public static void writeConfiguration(final CmsObject cms) throws IOException {

        CommonsConfiguration.checkPermission(cms);
        try {
            // A CmsConfigurationException is rethrown as an IllegalStateException that keeps the
            // original message.
            CommonsConfiguration.configManager.writeConfiguration(CommonsConfiguration.class);
        } catch (final CmsConfigurationException e) {
            throw new IllegalStateException("Error write CommonsConfiguration: " + e.getMessage(), e);
        }
    }

    private static void checkPermission(final CmsObject adminCms) {

        // This check runs before any change or write. A non-administrator causes an
        // IllegalArgumentException that names the current user.
        if (!OpenCms.getRoleManager().hasRole(adminCms, CmsRole.ADMINISTRATOR)) {
            throw new IllegalArgumentException("The current User must be an Administrator. Current User: " +
                                               adminCms.getRequestContext().currentUser().getName());
        }
    }
}
