package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.velocity.VelocityAnnotation;

import java.util.Locale;

import org.dom4j.Element;
import org.opencms.xml.I_CmsXmlDocument;
import org.opencms.xml.types.CmsXmlHtmlValue;
import org.opencms.xml.types.I_CmsXmlContentValue;
import org.opencms.xml.types.I_CmsXmlSchemaType;

/**
 * A Dummy Value with content type VelocityHtmlValue to test process of CmsResource Scrapper.
 */
@VelocityAnnotation
public class DummyHtmlVelocityValue extends CmsXmlHtmlValue {

    
    /**
     * Constant for the type name.
     */
    public static final String TYPE_NAME = "OpenCmsDummyHtmlVelocity";
    
    /**
     * Empty public constructor.
     */
    public DummyHtmlVelocityValue() {

        // The no-argument constructor is needed because the type is registered by class name.
        super();
    }
    
    /**
     * Includes the path and the locale to the JIT value.
     * 
     * @param document the XML document to create the value for
     * @param element the element that is the root node for this value
     * @param locale the current processed locale
     * @param value the Base Value for this type
     */
    public DummyHtmlVelocityValue(final I_CmsXmlDocument document, final Element element, final Locale locale, final I_CmsXmlSchemaType value) {

        super(document, element, locale, value);
    }
    
    /**
     * Default constructor using the name, minOccurs and maxOccurs parameters.
     * 
     * @param name name of the type
     * @param minOccurs minimum occurrence
     * @param maxOccurs maximum occurrence
     */
    public DummyHtmlVelocityValue(final String name, final String minOccurs, final String maxOccurs) {

        super(name, minOccurs, maxOccurs);
    }

    /**
     * @see org.opencms.xml.types.CmsXmlHtmlValue#getTypeName()
     */
    @Override
    public String getTypeName() {

        // DummyModuleAction looks the type up under this name. Changing it breaks that lookup and
        // any schema that uses the old name.
        return TYPE_NAME;
    }

    /**
     * @see org.opencms.xml.types.CmsXmlHtmlValue#newInstance(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public I_CmsXmlSchemaType newInstance(final String name, final String minOccurs, final String maxOccurs) {

        // This must return this subclass. Otherwise elements built from the schema would be plain
        // HTML values without the VelocityAnnotation.
        return new DummyHtmlVelocityValue(name, minOccurs, maxOccurs);
    }
    
    /**
     * @see org.opencms.xml.types.CmsXmlHtmlValue#createValue(org.opencms.xml.I_CmsXmlDocument, 
     *          org.dom4j.Element, java.util.Locale)
     */
    @Override
    public I_CmsXmlContentValue createValue(final I_CmsXmlDocument document, final Element element, final Locale locale) {

        // Passes this instance as the schema type, so the new value keeps the definition it was
        // created from.
        return new DummyHtmlVelocityValue(document, element, locale, this);
    }

}
