/*
 * Holds one XML content node's values as a map and renders itself through a Velocity template when
 * it is written out as a string. The template path comes from the "template" property of the
 * schema (XSD) resource named by the content definition. The map is passed to that template under
 * the name "content". The rendered text is cached in renderedContent, and preventRecursiveCall
 * stops a template that prints the map from rendering it again while it is still rendering.
 */
package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.velocity.CmsVelocity;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsRequestContext;
import org.opencms.file.CmsResource;
import org.opencms.main.CmsException;
import org.opencms.main.CmsLog;
import org.opencms.util.CmsStringUtil;
import org.opencms.xml.CmsXmlContentDefinition;

public class NestedContentMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = CmsLog.getLog(NestedContentMap.class);

	/**
	 * These are transient, so after Java deserialization they are null and only the HashMap
	 * entries survive.
	 */
	private transient CmsObject cmsObject;
	private transient HttpServletRequest request;
	private transient HttpServletResponse response;
	private transient CmsXmlContentDefinition xmlContentDefinition;
	private transient CmsResource cmsResource;

	// Temporaere Workarounds
	private boolean preventRecursiveCall = false;
	/**
	 * Once set, toString() returns this value without rendering again.
	 */
	private String renderedContent;

	public NestedContentMap(CmsObject cmsObject, CmsResource cmsResource, HttpServletRequest request,
			HttpServletResponse response, CmsXmlContentDefinition xmlContentDefinition) {

		this.cmsObject = cmsObject;
		this.cmsResource = cmsResource;

		this.request = request;
		this.response = response;

		this.xmlContentDefinition = xmlContentDefinition;
	}

	public NestedContentMap(final CmsObject cmsObject, final HttpServletRequest request, final HttpServletResponse response,
			final CmsXmlContentDefinition xmlContentDefinition) {

		this.cmsObject = cmsObject;

		this.request = request;
		this.response = response;

		this.xmlContentDefinition = xmlContentDefinition;
	}

	/**
	 * Standardverhalten wird unterb&uuml;nden.<br>
	 * <li>Rendering kommt von den Templates (EX: ARTICLE.toString())
	 * 
	 */
	@Override
	public String toString() {

		// Without a request context there is nothing to render against, so plain HashMap output is
		// used.
		if(getRequestContext() == null) {
			LOG.info("The NestedContentMap.toString() require a CmsRequestContext-Object => Delegating to super.toString().");
			return super.toString();
		}

		if(this.renderedContent == null) {

			try {

				if(this.preventRecursiveCall) {
					LOG.warn("Recursive call on resource: " + getRequestContext().getUri() + "; " + "Schema: "
							+ this.xmlContentDefinition.getSchemaLocation());
					return null;
				}
				this.preventRecursiveCall = true;

				final String velocityTemplatePath = getVelocityTemplatePath();
				// No template is configured, so the HashMap text is cached as the result and
				// returned.
				if(velocityTemplatePath == null) {
					this.renderedContent = super.toString();
					return this.renderedContent;
				} else {
					renderTemplate(velocityTemplatePath);
				}

				this.preventRecursiveCall = false;

				// setzen der rendered Content ist nicht notwendig, da das renderedContent bereits gesetzt ist

			} catch(final Exception e) {
				// Any failure, such as an unreadable XSD or a missing schema location, caches the
				// HashMap text, so later calls do not retry.
				LOG.error(e.getMessage(), e);
				this.renderedContent = super.toString();
				return this.renderedContent;
			}
		}

		return this.renderedContent;
	}

	public CmsXmlContentDefinition getXmlContentDefinition() {
		return this.xmlContentDefinition;
	}

	public CmsResource getCmsResource() {
		return this.cmsResource;
	}

	/**
	 * Liefert den Ressourcenpfad, der als Schema definiert wurde.
	 */
	private String getXsdResourceLocation() {
		String xsdResourcelocation = this.xmlContentDefinition.getSchemaLocation();
		LOG.debug("xmlResourcelocation: " + xsdResourcelocation);

		if(xsdResourcelocation == null) {
			throw new RuntimeException("xmlResourcelocation == null");
		}

		if(xsdResourcelocation.startsWith("opencms://")) {
			xsdResourcelocation = xsdResourcelocation.substring("opencms:/".length());
			LOG.debug("new xmlResourcelocation: " + xsdResourcelocation);
		}

		return xsdResourcelocation;
	}

	private String getVelocityTemplatePath() throws CmsException {
		final String xsdResourcelocation = getXsdResourceLocation();
		final CmsResource xsdResource = this.cmsObject.readResource(xsdResourcelocation);

		// The search flag is false, so only a property set directly on the XSD resource counts;
		// inherited folder values are ignored.
		final CmsProperty xsdTemplateProperty = this.cmsObject.readPropertyObject(xsdResource, "template", false);
		LOG.debug("xsdTemplateProperty: " + xsdTemplateProperty);

		if(xsdTemplateProperty == null || CmsStringUtil.isEmpty(xsdTemplateProperty.getValue())) {
			LOG.warn("xsdTemplateProperty == null (" + xsdResourcelocation + ")");
			return null;
		} else {
			return xsdTemplateProperty.getValue();
		}
	}

	private VelocityContext getVelocityContext() {
		final VelocityContext context = new VelocityContext();
		// Templates reach this map's values through $content; printing $content there re-enters
		// toString().
		context.put("content", this);

		return context;
	}

	private void renderTemplate(String velocityTemplatePath) {
		this.renderedContent = CmsVelocity.processCmsResource(this.cmsObject, getVelocityContext(), velocityTemplatePath, this.request, this.response);
	}

	private CmsRequestContext getRequestContext() {
		return this.cmsObject.getRequestContext();
	}

}
