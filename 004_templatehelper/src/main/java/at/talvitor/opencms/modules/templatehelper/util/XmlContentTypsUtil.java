/*
 * Turns one locale of an XML content file into nested maps for templates, where repeated elements
 * become lists and nested types become NestedContentMap instances. The static entry point builds a
 * one-use instance, which unmarshals the file into xmlContent. It then finds the locale's root
 * element and walks the schema type sequence recursively through getMapOfValuesFromComplexType,
 * getValue and getListOfValues. The helpers all rely on xmlContent, cms, locale and controller set
 * up by that first step, so they only work after unmarshalling. getNewContentCache gives access to
 * the request controller's shared content map.
 */
package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.templatehelper.I_CommonsTemplateHandler;
import at.talvitor.opencms.modules.velocity.VelocityAnnotation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.file.types.CmsResourceTypeJsp;
import org.opencms.main.OpenCms;
import org.opencms.xml.CmsXmlContentDefinition;
import org.opencms.xml.CmsXmlException;
import org.opencms.xml.I_CmsXmlDocument;
import org.opencms.xml.content.CmsXmlContentFactory;
import org.opencms.xml.types.CmsXmlBooleanValue;
import org.opencms.xml.types.CmsXmlDateTimeValue;
import org.opencms.xml.types.CmsXmlNestedContentDefinition;
import org.opencms.xml.types.I_CmsXmlContentValue;
import org.opencms.xml.types.I_CmsXmlSchemaType;

public final class XmlContentTypsUtil {

	private static final Log LOG = LogFactory.getLog(XmlContentTypsUtil.class);

	private CmsObject cms;
	private CmsContentController controller;
	private CmsFile file;
	private Locale locale;

	/**
	 * Set only by getXmlContentLocalAsMap; every other private method reads it, so they must run
	 * after that call.
	 */
	private I_CmsXmlDocument xmlContent;

	/**
	 * Erzeugt eine neue Instanz der <code>XmlContentTypsUtil</code>-Klasse.
	 */
	private XmlContentTypsUtil(final CmsContentController controller, final CmsFile file, final Locale locale) {
		this.controller = controller;
		this.cms = controller.getCmsObject();
		this.file = file;
		this.locale = locale;
	}

	/**
	 * Liest einen XML-Docuement-Typen ein und stellt diesen in einem <code>Map</code> dar. L&auml;sst sich dieses Dokument nicht einlesen
	 * oder ist es leer, dann wird ein leeres <code>Map</code> zur&uuml;ckgeliefert.<br>
	 * Beim Metadaten-Container <code>OpenCmsPage</code> (<code>CmsXmlContentDefinition.getTypeName()</code>) werden die Elemente nach
	 * ihrem Attribut <code>name</code> abgelegt.
	 * 
	 * Mehrmals vorkommende Daten werden in einem <code>List</code> dargestellt.
	 * 
	 * @param controller
	 * @param file
	 * @param locale
	 * @return
	 */
	public static Map<String, Object> getXmlContentLocalAsMap(CmsContentController controller, final CmsFile file, final Locale locale) {

		XmlContentTypsUtil contentTypsUtil = new XmlContentTypsUtil(controller, file, locale);

		return contentTypsUtil.getXmlContentLocalAsMap();
	}

	/**
	 * The content cache of a template handler: the request's content controller's map of XML contents by
	 * resource path (see {@link CmsContentController#getMappedFileContent()}).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Map<String, Map<String, Object>> getNewContentCache(final CmsObject cms,
			final I_CommonsTemplateHandler handler, final HttpServletRequest request) {
		// If no controller is stored on the request yet, one is created and stored with a null
		// response, so Velocity rendering through it gets no response object. The raw cast only
		// retypes the controller's map; nothing is copied.
		return (Map) CmsContentController.createController(cms, request, null).getMappedFileContent();
	}

	/*
	 * ============================
	 * ============================
	 * privates
	 * ============================
	 * ============================
	 */

	/*
	 * ============================
	 * getXmlContentLocalAsMap
	 * ============================
	 */

	private Map<String, Object> getXmlContentLocalAsMap() {

		/*
		 * --------------------- read Element from File
		 */
		try {

			xmlContent = CmsXmlContentFactory.unmarshal(cms, file);

		} catch(CmsXmlException e) {
			// JSP files are not XML contents, so an unmarshal failure on them is expected and is
			// not logged.
			if(CmsResourceTypeJsp.getJSPTypeId()
					!= file.getTypeId()) {
				LOG.warn("The File '" + file.getRootPath() + "' is no valide XML-File: " + e.getMessage(), e);
			}

			// The returned empty maps are the immutable JDK instances, so callers must not put
			// into them.
			return Collections.EMPTY_MAP;

		} catch(Exception e) {
			LOG.warn("Invalid Content found: " + file, e);
			return Collections.emptyMap();
		}

		CmsXmlContentDefinition xmlContentDefinition = xmlContent.getContentDefinition();
		Element xmlContentElement = getXmlContentLocalElement();
		if(xmlContentElement == null) {
			LOG.warn("The File '" + file.getRootPath() + "' is EMPTY " +
					"(Locale = '" + locale.toString() + "')! Is this content correct?\n");

			return Collections.emptyMap();
		}

		/*
		 * ---------------------- create MAP
		 */

		Map<String, Object> xmlContentMap;
		// For page containers the result is {typeName: {nameAttribute: value}}. For example, two
		// elements named "body" and "side" give a map with those two keys. A repeated name
		// attribute keeps only the last value, and null values are skipped.
		if("OpenCmsPage".equals(xmlContentDefinition.getTypeName())) {

			xmlContentMap = new HashMap<String, Object>();
			List<I_CmsXmlSchemaType> schemaTypes = xmlContentDefinition.getTypeSequence();

			// Page contents must have exactly one element type in their sequence; any other count
			// gives an empty map.
			if(schemaTypes.size() != 1) {
				LOG.warn("invalide Page Structure: " + file);
				return Collections.emptyMap();
			}

			I_CmsXmlSchemaType schemaType = schemaTypes.get(0);
			Map<String, Object> values = new HashMap<String, Object>();
			List<Element> elements = xmlContentElement.elements(schemaType.getName());
			for(Element element : elements) {
				Object value = getValue(element, schemaType);
				if(value != null) {
					values.put(element.attributeValue("name"), value);
				}

			}

			xmlContentMap.put(schemaType.getName(), values);

		} else {
			xmlContentMap = getMapOfValuesFromComplexType(xmlContentElement, xmlContentDefinition);
		}

		return xmlContentMap;
	}

	/**
	 * Liest die Daten aus dem XML-Validierungs-Dokument. Das Element sollte ein "complexType" sein.
	 */
	private Map<String, Object> getMapOfValuesFromComplexType(final Element element, final CmsXmlContentDefinition xmlContentDefinition) {

		// The result is a NestedContentMap, so printing it in a template renders the schema's own
		// Velocity template.
		final Map<String, Object> complexTypeValues = new NestedContentMap(cms, file, controller.getRequest(), controller.getResponse(), xmlContentDefinition);

		// A choice node yields two entries: "Key" holds the chosen element's name and "Value"
		// holds its converted value. If no schema type matches that name, the map stays empty.
		if(isTalvitorChoice(xmlContentDefinition)) {

			final List<Element> subElements = element.elements();

			if(subElements.size() > 0) {

				// Only the first child is used; any further children are logged and ignored.
				final Element subElement = subElements.get(0);
				if(subElements.size() > 1) {
					LOG.warn("A Choice-Node can only have one SubNode: "
							+ this.xmlContent.getFile().getRootPath()
							+ "/"
							+ element.getPath());
				}

				final List<I_CmsXmlSchemaType> schemaTypes = xmlContentDefinition.getTypeSequence();

				for(final I_CmsXmlSchemaType schemaType : schemaTypes) {
					if(schemaType.getName().equals(subElement.getName())) {
						complexTypeValues.put("Key", subElement.getName());
						Object value = getValue(subElement, schemaType);
						complexTypeValues.put("Value", value);

						break;
					}
				}

			} else {
				LOG.warn("A Choice-Node must have at least one SubNode: "
						+ this.xmlContent.getFile().getRootPath()
						+ "/"
						+ element.getPath());
			}
		} else {
			List<I_CmsXmlSchemaType> schemaTypes = xmlContentDefinition.getTypeSequence();
			for(I_CmsXmlSchemaType schemaType : schemaTypes) {
				// Repeatable types always map to a list, which is empty when no element occurs.
				// Single types map to their value, or to null when the element is absent, so the
				// key is present either way.
				if(schemaType.getMaxOccurs() > 1) {
					// mehrmals vorkommend
					List<Object> values = getListOfValues(element.elements(schemaType.getName()), schemaType);
					complexTypeValues.put(schemaType.getName(), values);
				} else {
					Object value = getValue(element.element(schemaType.getName()), schemaType);
					complexTypeValues.put(schemaType.getName(), value);
				}
			}
		}

		return complexTypeValues;
	}

	private boolean isTalvitorChoice(final CmsXmlContentDefinition xmlContentDefinition) {
		try {
			// Looked up by reflection, so the code runs whether or not the content definition has
			// an isChoiceType method; without it every node is treated as a sequence.
			Method method = xmlContentDefinition.getClass().getMethod("isChoiceType");
			return (Boolean) method.invoke(xmlContentDefinition);

		} catch(NoSuchMethodException e) {
			// not critical => simply no Talvitor-Patched OpenCms
			LOG.info("No Talvitor PATCHED version of OpenCms.");

		} catch(Exception e) {
			// Covers invocation failures and a null Boolean that cannot be unboxed; both count as
			// "not a choice".
			LOG.error(e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Converts by kind. Booleans become Boolean, date-times become Date from their millisecond
	 * value, and classes annotated with VelocityAnnotation are wrapped for rendering at output
	 * time. Other simple values become their string, and nested definitions recurse into a map. A
	 * null element or any other schema type gives null.
	 */
	private Object getValue(final Element element, final I_CmsXmlSchemaType schemaType) {
		LOG.debug("############## getValue ##############");

		Object result;
		if(element != null) {
			if(schemaType.isSimpleType()) {
				I_CmsXmlContentValue value = schemaType.createValue(xmlContent, element, locale);
				if(value != null) {
					if(value instanceof CmsXmlBooleanValue) {
						CmsXmlBooleanValue booleanValue = (CmsXmlBooleanValue) value;
						result = booleanValue.getBooleanValue();
						LOG.debug("Found boolean-Value: " + booleanValue.getBooleanValue());

					} else if(value instanceof CmsXmlDateTimeValue) {
						CmsXmlDateTimeValue dateTimeValue = (CmsXmlDateTimeValue) value;
						result = new Date(dateTimeValue.getDateTimeValue());
						LOG.debug("Found dateTime-Value: " + dateTimeValue.getDateTimeValue());

					} else if(value.getClass().isAnnotationPresent(VelocityAnnotation.class)) {
						result = new VelocityXmlContentValueDecorator(value, cms, controller.getRequest(), controller.getResponse());
					} else {
						result = value.getStringValue(cms);
					}

				} else {
					LOG.warn("value is NULL: " + schemaType.getName());
					result = null;
				}

			} else if(schemaType instanceof CmsXmlNestedContentDefinition) {
				CmsXmlNestedContentDefinition nestedContentDefinition = (CmsXmlNestedContentDefinition) schemaType;
				result = getMapOfValuesFromComplexType(element, nestedContentDefinition.getNestedContentDefinition());
			} else {
				LOG.warn("schemaType IS NOT instanceof CmsXmlNestedContentDefinition " + schemaType.getClass().getName());
				result = null;
			}
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Null conversions are dropped, so the list can be shorter than the number of elements.
	 */
	private List<Object> getListOfValues(final List<Element> elements, final I_CmsXmlSchemaType schemaType) {
		List<Object> result = new ArrayList<Object>();
		for(Element element : elements) {
			Object value = getValue(element, schemaType);
			if(value != null) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Finds the root element of the chosen locale by taking the parent of the first stored value.
	 */
	private Element getXmlContentLocalElement() {

		final Locale contentLocale = getLocale();

		final List<String> elementNames = xmlContent.getNames(contentLocale);

		/*
		 * Liest das Wurzel-Element
		 */
		if(elementNames.size() > 0) {
			for(String element : elementNames) {
				// Names come as indexed paths; for example "Title[1]" is cut at the bracket to
				// "Title" before its values are fetched.
				String firstElementName = element.substring(0, element.indexOf("["));
				List<I_CmsXmlContentValue> contentValues = xmlContent.getValues(firstElementName, contentLocale);
				Iterator<I_CmsXmlContentValue> iterator = contentValues.iterator();
				if(iterator.hasNext()) {
					I_CmsXmlContentValue contentvalue = iterator.next();
					Element dom4jElement = contentvalue.getElement();
					return dom4jElement.getParent();
				}

			}
		}

		/*
		 * Ein Element wurde nicht gefunden
		 */
		return null;
	}

	/**
	 * Falls back to the first configured default locale that the content has. If none matches, the
	 * requested locale is returned unchanged.
	 */
	private Locale getLocale() {

		Locale contentLocale = locale;
		if(!xmlContent.hasLocale(contentLocale)) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("The Content '" + xmlContent.getFile().getRootPath() + "' " +
						"doesn't have the Locale '" + contentLocale + "'. " +
						"Start searching for DefaultLocale!");
			}

			for(Locale defaultLocale : OpenCms.getLocaleManager().getDefaultLocales()) {
				if(xmlContent.hasLocale(defaultLocale)) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("Found a matching Locale '" + defaultLocale + "'");
					}

					contentLocale = defaultLocale;
					break;
				}
			}
		}
		return contentLocale;
	}
}
