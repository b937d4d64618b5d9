package at.talvitor.opencms.modules.velocity.impl;

import at.talvitor.opencms.modules.velocity.ContextObjectFactory;
import at.talvitor.opencms.modules.velocity.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.opencms.configuration.A_CmsXmlConfiguration;
import org.opencms.main.CmsLog;

/**
 * Reads the velocity section of talvitor-velocity.xml. Each velocity-context-object entry pairs a
 * context name with a factory class.
 */
public class VelocityConfiguration extends A_CmsXmlConfiguration {

    /** Log to report. */
    private static final Log LOG = LogFactory.getLog(VelocityConfiguration.class);

    /** The standard DTD file name for the velocity xml configuration. */
    private static final String CONFIGURATION_DTD_NAME = "talvitor-velocity.dtd";

    /** The standard XML file name for the velocity xml configuration. */
    private static final String DEFAULT_XML_FILE_NAME = "talvitor-velocity.xml";

    /** The standard DTD location for the velocity xml configuration. */
    private static final String DTD_LOCATION = "at/talvitor/opencms/modules/velocity/impl/";

    /** Node name constants. */
    private static final String N_VELOCITY = "velocity";
    private static final String N_VELOCITY_CONTEXT_OBJECTS = "velocity-context-objects";
    private static final String N_VELOCITY_CONTEXT_OBJECT = "velocity-context-object";

    /** Attribute constants. */
    private static final String A_FACTORY_CLASS = "factory-class";

    /** List of configurations of context objects defined by the factories. */
    private List<ContextObjectConfig> contextObjectConfigs;

    /**
     * Pairs a context-object name with the factory instance created from the configured class
     * name.
     */
    public static class ContextObjectConfig {

        /** The unique context-object name. */
        private String name;

        /** The factory that creates the context object. */
        private ContextObjectFactory factory;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ContextObjectFactory getFactory() {
            return factory;
        }

        public void setFactory(ContextObjectFactory factory) {
            this.factory = factory;
        }

    }

    /**
     * Inits the XML filename.
     */
    public VelocityConfiguration() {
        super();

        // pass the build in defaults to parents
        setXmlFileName(DEFAULT_XML_FILE_NAME);

        // Filled by digester calls while the configuration is read. generateXml writes the same
        // list back in the same order.
        contextObjectConfigs = new ArrayList<ContextObjectConfig>();
    }

    /**
     * {@inheritDoc}
     */
    public void addXmlDigesterRules(Digester digester) {
        String node = "*/" + N_VELOCITY + "/" + N_VELOCITY_CONTEXT_OBJECTS + "/" + N_VELOCITY_CONTEXT_OBJECT;
        // Each matched element calls addVelocityContextObject with its name and factory-class
        // attributes, in that order.
        digester.addCallMethod(node, "addVelocityContextObject", 2);
        digester.addCallParam(node, 0, A_NAME);
        digester.addCallParam(node, 1, A_FACTORY_CLASS);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.opencms.configuration.A_CmsXmlConfiguration#generateXml(org.dom4j.Element)
     */
    @Override
    public Element generateXml(Element parent) {
        Element velocityNode = parent.addElement(N_VELOCITY);

        Element contextObjectsNode = velocityNode.addElement(N_VELOCITY_CONTEXT_OBJECTS);
        for(ContextObjectConfig contextObjectConfig : contextObjectConfigs) {
            Element contextObjectNode = contextObjectsNode.addElement(N_VELOCITY_CONTEXT_OBJECT);
            contextObjectNode.addAttribute(A_NAME, contextObjectConfig.getName());
            // Writes the factory's runtime class name, so writing and re-reading only works if
            // that class can again be created by newInstance.
            contextObjectNode.addAttribute(A_FACTORY_CLASS, contextObjectConfig.getFactory().getClass().getName());
        }

        return velocityNode;
    }

    /**
     * @see org.opencms.configuration.I_CmsXmlConfiguration#getDtdFilename()
     */
    public String getDtdFilename() {
        return CONFIGURATION_DTD_NAME;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.opencms.configuration.I_CmsXmlConfiguration#getDtdSystemLocation()
     */
    public String getDtdSystemLocation() {
        return DTD_LOCATION;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ContextObjectConfig> getContextObjectConfigs() {
        return contextObjectConfigs;
    }

    public void addVelocityContextObject(String name, String factoryClazz) {

        // initialize the factory class defined in the configuration
        Object instance;
        try {
            // Needs an accessible no-arg constructor. Any Throwable, including linkage errors, is
            // logged and the entry is skipped, so one bad class does not stop loading.
            instance = Class.forName(factoryClazz).newInstance();
        } catch (Throwable t) {
            LOG.error(Messages.get().getBundle().key("LOG_VELOCITY_OBJECTFACTORY_INIT_CLASS_INVALID_1",
                    factoryClazz), t);
            return;
        }

        // Classes that do not implement ContextObjectFactory are dropped with an error. Names are
        // not checked for duplicates; every valid entry is appended in file order.
        if(instance instanceof ContextObjectFactory) {
            ContextObjectConfig contextObjectConfig = new ContextObjectConfig();
            contextObjectConfig.setName(name);
            contextObjectConfig.setFactory((ContextObjectFactory) instance);
            contextObjectConfigs.add(contextObjectConfig);

            if(CmsLog.INIT.isInfoEnabled())
                CmsLog.INIT.info(Messages.get().getBundle().key(
                        "INIT_VELOCITY_OBJECTFACTORY_INIT_SUCCESS_1", factoryClazz));
        } else {
            // the configured Factory must implement the ContextObjectFactory interface
            if(CmsLog.INIT.isErrorEnabled())
                CmsLog.INIT.error(Messages.get().getBundle().key(
                        "INIT_VELOCITY_OBJECTFACTORY_INIT_INVALID_CLASS_1", factoryClazz));
        }
    }

    /**
     * @see org.opencms.configuration.A_CmsXmlConfiguration#initMembers()
     */
    @Override
    protected void initMembers() {
    }
}
