/*
 * A minimal OpenCms XML configuration that holds one name, read from and written to a testconfig
 * element. When parsing, the digester rule passes the element's name attribute to setName, and
 * generateXml writes getName back as that attribute, so parsing and then generating carries the
 * value through unchanged.
 */
package at.talvitor.opencms.modules.commons;

import org.apache.commons.digester.Digester;
import org.dom4j.Element;
import org.opencms.configuration.A_CmsXmlConfiguration;

public class DummyCmsXmlConfiguration extends A_CmsXmlConfiguration {

    private static final String DTD_LOCATION = "at/talvitor/opencms/modules/commons/";

    private static final String DEFAULT_XML_FILE_NAME = "testconfig.xml";

    private static final String CONFIGURATION_DTD_NAME = "testconfig.dtd";

    private static final String N_TESTCONFIG = "testconfig";

    /**
     * Stays "dummy" unless the digester rule sets another value while parsing.
     */
    private String name = "dummy";

    public DummyCmsXmlConfiguration() {
        setXmlFileName(DEFAULT_XML_FILE_NAME);
    }

    /**
     * The pattern matches a testconfig element at any depth and calls setName with one parameter,
     * taken from the element's name attribute.
     */
    public void addXmlDigesterRules(Digester digester) {
        String node = "*/testconfig";
        digester.addCallMethod(node, "setName", 1);
        digester.addCallParam(node, 0, "name");
    }

    public Element generateXml(Element parent) {
        Element testconfigNode = parent.addElement(N_TESTCONFIG);
        testconfigNode.addAttribute("name", getName());
        return testconfigNode;
    }

    public String getDtdFilename() {
        return CONFIGURATION_DTD_NAME;
    }

    public String getDtdSystemLocation() {
        return DTD_LOCATION;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected void initMembers() {
    }

}
