/*
 * Wraps one XML content value so that its text is run through Velocity only when it is turned into
 * a string. XmlContentTypsUtil creates it for value classes that carry VelocityAnnotation.
 */
package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.velocity.CmsVelocity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.xml.types.I_CmsXmlContentValue;

/**
 * Verarbeitet den String-Wert eines XML-Content-Values mit Velocity, sobald er als String ausgegeben wird.
 */
public class VelocityXmlContentValueDecorator {

	private I_CmsXmlContentValue value;
	private CmsObject cms;
	private HttpServletRequest request;
	private HttpServletResponse response;

	public VelocityXmlContentValueDecorator(I_CmsXmlContentValue value, CmsObject cms, HttpServletRequest request,
			HttpServletResponse response) {
		this.value = value;
		this.cms = cms;
		this.request = request;
		this.response = response;
	}

	@Override
	public String toString() {
		String result = this.value.getStringValue(this.cms);
		result = CmsVelocity.processString(this.cms, new VelocityContext(), result, this.request, this.response);
		return result;
	}
}
