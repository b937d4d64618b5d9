package at.talvitor.opencms.modules.springmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.cobertura.coveragedata.HasBeenInstrumented;
import net.sourceforge.cobertura.coveragedata.TouchCollector;

import org.apache.commons.digester.Digester;
import org.dom4j.Element;
import org.opencms.configuration.A_CmsXmlConfiguration;
import org.opencms.main.CmsLog;

/**
 * Reads and writes the springmanager section of the OpenCms XML configuration: one Spring config
 * location and an ordered list of module name patterns.
 */
public class SpringManagerConfiguration extends A_CmsXmlConfiguration implements HasBeenInstrumented {
	private static final String CONFIGURATION_DTD_NAME = "talvitor-springmanager.dtd";

	private static final String DEFAULT_XML_FILE_NAME = "talvitor-springmanager.xml";

	private static final String DTD_LOCATION = "at/talvitor/opencms/modules/springmanager/";

	private static final String N_SPRINGMANAGER = "springmanager";
	private static final String N_OPENCMSMODULE_PATTERNS = "opencmsmodule-patterns";
	private static final String N_SPRINGCONFIG_LOCATION = "springconfig-location";
	private static final String N_OPENCMSMODULE_PATTERN = "opencmsmodule-pattern";

	private final List<String> opencmsmodulePatterns;
	private String springconfigLocation;

	@Override
	public void addXmlDigesterRules(final Digester digester) {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 76);
		// The matched element's text goes through setSpringconfigLocation, so a location is
		// normalized as it is read; the leading wildcard matches the section at any depth.
		digester.addBeanPropertySetter("*/" + N_SPRINGMANAGER + "/" + N_SPRINGCONFIG_LOCATION,
				"springconfigLocation");
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 77);
		// With zero parameters the element's body text becomes the argument. Each pattern element
		// adds one entry, in document order, and duplicates are kept.
		digester.addCallMethod("*/" + N_SPRINGMANAGER + "/" + N_OPENCMSMODULE_PATTERNS + "/"
				+ N_OPENCMSMODULE_PATTERN, "addOpencmsmodulePatterns", 0);
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 79);
	}

	@Override
	public Element generateXml(final Element parent) {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 85);
		final Element springMngNode = parent.addElement(N_SPRINGMANAGER);
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 86);
		springMngNode.addElement(N_SPRINGCONFIG_LOCATION).setText(this.springconfigLocation);
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 87);
		// With no patterns the wrapper element is left out completely, but the location element is
		// always written.
		if (this.opencmsmodulePatterns.size() > 0) {
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 88);
			final Element patternsNode = springMngNode.addElement(N_OPENCMSMODULE_PATTERNS);
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 89);
			for (final String pattern : this.opencmsmodulePatterns) {
				TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 90);
				patternsNode.addElement(N_OPENCMSMODULE_PATTERN).setText(pattern);
			}
		}
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 95);
		return springMngNode;
	}

	@Override
	public String getDtdFilename() {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 103);
		return CONFIGURATION_DTD_NAME;
	}

	@Override
	public String getDtdSystemLocation() {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 113);
		return DTD_LOCATION;
	}

	public SpringManagerConfiguration() {
		super();
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 120);
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 122);
		setXmlFileName(DEFAULT_XML_FILE_NAME);
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 123);
		// The list is created here rather than in initMembers, and the field is final, so it is
		// never null after construction.
		opencmsmodulePatterns = new ArrayList<String>();
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 124);
	}

	@Override
	public void initConfiguration() {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 134);
		if (CmsLog.INIT.isInfoEnabled()) {
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 135);
			CmsLog.INIT.info("Workflow-Permission-Configuration finished");
		}
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 137);
	}

	public void addOpencmsmodulePatterns(final String pattern) {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 145);
		opencmsmodulePatterns.add(pattern);
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 146);
	}

	/**
	 * This is a read-only view over the live list, so later additions through
	 * addOpencmsmodulePatterns show up in it.
	 */
	public List<String> getOpencmsmodulePatterns() {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 149);
		return Collections.unmodifiableList(opencmsmodulePatterns);
	}

	public String getSpringconfigLocation() {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 153);
		return springconfigLocation;
	}

	// Drops a leading backslash and prefixes a slash unless the given location already starts with one.
	public void setSpringconfigLocation(final String location) {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 162);
		// A null location throws NullPointerException here. For example, "conf/app.xml" and
		// "\conf/app.xml" both become "/conf/app.xml", and "/conf/app.xml" stays as it is.
		String newLocation = location;
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 163);
		if (newLocation.startsWith("\\")) {
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 164);
			newLocation = newLocation.substring(1);
		}
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 166);
		if (!location.startsWith("/")) {
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 167);
			newLocation = "/" + newLocation;
		}
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 169);
		springconfigLocation = newLocation;
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 170);
	}

	@Override
	protected void initMembers() {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerConfiguration", 178);
	}


}
