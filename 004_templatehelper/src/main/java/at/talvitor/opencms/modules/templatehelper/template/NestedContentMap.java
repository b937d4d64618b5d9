/*
 * Holds a content element's values as a map and renders them through the Velocity template named
 * in the "template" property of the element's schema file when the map is turned into a string.
 * toString reads the schema resource and that property. It passes the handler as "cms" and this
 * map as "content" to VelocityConfigurations.processTemplate and caches the output. When the
 * handler is present and anything goes wrong, it falls back to HashMap's own string form and
 * caches that too. The handler's current element URI points at the template while rendering and is
 * restored afterwards.
 */
package at.talvitor.opencms.modules.templatehelper.template;

import at.talvitor.opencms.modules.templatehelper.I_CommonsTemplateHandler;
import at.talvitor.opencms.modules.templatehelper.template.velocity.VelocityConfigurations;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsResource;
import org.opencms.main.CmsLog;
import org.opencms.util.CmsStringUtil;
import org.opencms.xml.CmsXmlContentDefinition;

public class NestedContentMap extends HashMap<String, Object> {

	private static final long serialVersionUID = -9071748717165699874L;

	private static final Log LOG = CmsLog.getLog(NestedContentMap.class);

	private CmsObject cms;

	private CmsXmlContentDefinition xmlContentDefinition;

	private I_CommonsTemplateHandler templateHelper;

	/**
	 * Set while this map is rendering, so a template that prints this same map again gets null
	 * instead of recursing without end.
	 */
	private boolean preventRecursiveCall = false;

	/**
	 * Cached result of toString; once set, later calls return it without reading or rendering
	 * again, even if entries have changed since.
	 */
	private String renderedContent;

	public NestedContentMap(CmsObject cms, CmsXmlContentDefinition xmlContentDefinition, I_CommonsTemplateHandler templateHelper) {
		this.cms = cms;
		this.xmlContentDefinition = xmlContentDefinition;
		this.templateHelper = templateHelper;
	}

	@Override
	public String toString() {
		// Without a handler there is nothing to put in the template's "cms" slot, so no rendering
		// is tried and nothing is cached.
		if (templateHelper == null) {
			LOG.info("The NestedContentMap.toString() require a templateHelper-Object => Delegating to super.toString().");
			return super.toString();
		}
		if (renderedContent == null) {
			String currentURL = templateHelper.getCurrentElementUri();
			try {
				if (preventRecursiveCall) {
					LOG.warn("Recursive call on resource: " + cms.getRequestContext().getUri() + "; Schema: " + xmlContentDefinition.getSchemaLocation());
					return null;
				}
				preventRecursiveCall = true;
				String projectName = cms.getRequestContext().currentProject().getName();
				LOG.debug("projectName: " + projectName);
				String xmlResourcelocation = xmlContentDefinition.getSchemaLocation();
				LOG.debug("xmlResourcelocation: " + xmlResourcelocation);
				if (xmlResourcelocation == null) {
					LOG.error("xmlResourcelocation == null");
					renderedContent = super.toString();
					return renderedContent;
				}
				if (xmlResourcelocation.startsWith("opencms://")) {
					xmlResourcelocation = xmlResourcelocation.substring("opencms:/".length());
					LOG.debug("new xmlResourcelocation: " + xmlResourcelocation);
				}
				CmsResource xsdResource = cms.readResource(xmlResourcelocation);
				if (xsdResource == null) {
					LOG.error("xsdResource == null (" + xmlResourcelocation + ")");
					renderedContent = super.toString();
					return renderedContent;
				}
				// With false, the property is read from the schema file only and not searched for
				// on its parent folders.
				CmsProperty xsdTemplateProperty = cms.readPropertyObject(xsdResource, "template", false);
				LOG.debug("xsdTemplateProperty: " + xsdTemplateProperty);
				if ((xsdTemplateProperty == null) || CmsStringUtil.isEmpty(xsdTemplateProperty.getValue())) {
					LOG.warn("xsdTemplateProperty == null (" + xmlResourcelocation + ")");
					renderedContent = super.toString();
					return renderedContent;
				}
				String templateResourceRootName = xsdTemplateProperty.getValue();
				templateHelper.setCurrentElementUri(templateResourceRootName);
				Map<String, Object> rootContext = new HashMap<>();
				rootContext.put("cms", templateHelper);
				rootContext.put("content", this);
				renderedContent = VelocityConfigurations.processTemplate(cms, rootContext, projectName, templateResourceRootName);
				// A template that could not be rendered gives the plain map form, cached as well.
				if (renderedContent == null) {
					renderedContent = super.toString();
				}
				preventRecursiveCall = false;
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				renderedContent = super.toString();
				return renderedContent;
			} finally {
				// Runs on every exit from the try, including the early returns and the catch, so
				// the handler is never left pointing at the template.
				templateHelper.setCurrentElementUri(currentURL);
			}
		}
		return renderedContent;
	}
}
