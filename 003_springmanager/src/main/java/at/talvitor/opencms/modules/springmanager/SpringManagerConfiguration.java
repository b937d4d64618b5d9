/*
 * Holds the spring manager settings that OpenCms reads from and writes back to its XML
 * configuration: one Spring config location and a list of module patterns. Parsing goes through
 * the digester rules, which call the setter and addOpencmsmodulePatterns, and generateXml writes
 * the same element structure back out. The constructor sets the default file name and creates an
 * empty list before parsing fills it.
 */
package at.talvitor.opencms.modules.springmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.dom4j.Element;
import org.opencms.configuration.A_CmsXmlConfiguration;
import org.opencms.main.CmsLog;

public class SpringManagerConfiguration extends A_CmsXmlConfiguration {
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
		// The leading wildcard matches a springmanager element at any depth, and the body text
		// goes through setSpringconfigLocation, so it is normalised on load.
		digester.addBeanPropertySetter("*/" + N_SPRINGMANAGER + "/" + N_SPRINGCONFIG_LOCATION,
				"springconfigLocation");
		// With zero parameters, each pattern element's body text is passed as the argument, so
		// patterns are appended in document order and duplicates are kept.
		digester.addCallMethod("*/" + N_SPRINGMANAGER + "/" + N_OPENCMSMODULE_PATTERNS + "/"
				+ N_OPENCMSMODULE_PATTERN, "addOpencmsmodulePatterns", 0);
	}

	@Override
	public Element generateXml(final Element parent) {
		final Element springMngNode = parent.addElement(N_SPRINGMANAGER);
		springMngNode.addElement(N_SPRINGCONFIG_LOCATION).setText(this.springconfigLocation);
		// An empty list writes no patterns wrapper element at all, which parses back to the same
		// empty list.
		if (this.opencmsmodulePatterns.size() > 0) {
			final Element patternsNode = springMngNode.addElement(N_OPENCMSMODULE_PATTERNS);
			for (final String pattern : this.opencmsmodulePatterns) {
				patternsNode.addElement(N_OPENCMSMODULE_PATTERN).setText(pattern);
			}
		}
		return springMngNode;
	}

	@Override
	public String getDtdFilename() {
		return CONFIGURATION_DTD_NAME;
	}

	@Override
	public String getDtdSystemLocation() {
		return DTD_LOCATION;
	}

	/**
	 * The list must exist before the digester runs, because the rules add to it during parsing.
	 */
	public SpringManagerConfiguration() {
		super();
		setXmlFileName(DEFAULT_XML_FILE_NAME);
		opencmsmodulePatterns = new ArrayList<String>();
	}

	@Override
	public void initConfiguration() {
		if (CmsLog.INIT.isInfoEnabled()) {
			CmsLog.INIT.info("Workflow-Permission-Configuration finished");
		}
	}

	public void addOpencmsmodulePatterns(final String pattern) {
		opencmsmodulePatterns.add(pattern);
	}

	public List<String> getOpencmsmodulePatterns() {
		// A read-only view over the live list: callers see later additions but cannot change it.
		return Collections.unmodifiableList(opencmsmodulePatterns);
	}

	public String getSpringconfigLocation() {
		return springconfigLocation;
	}

	// Drops a leading backslash and prefixes a slash unless the given location already starts with one.
	public void setSpringconfigLocation(final String location) {
		String newLocation = location;
		if (newLocation.startsWith("\\")) {
			newLocation = newLocation.substring(1);
		}
		// The check uses the original string, so "\conf" becomes "conf" and then "/conf", while
		// "/conf" is kept unchanged.
		if (!location.startsWith("/")) {
			newLocation = "/" + newLocation;
		}
		springconfigLocation = newLocation;
	}

	@Override
	protected void initMembers() {
	}


}
