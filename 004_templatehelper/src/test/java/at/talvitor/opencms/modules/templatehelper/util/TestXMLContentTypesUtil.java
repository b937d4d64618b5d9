/*
 * Reads imported XML content files and checks, through EL expressions over the map from
 * XmlContentTypsUtil.getXmlContentLocalAsMap, how values appear for one locale. Single elements
 * are read by name, repeated elements as indexed lists and nested elements through their child
 * names. German gives German text, while English and a locale absent from the content (China) give
 * the same English values. Methods prefixed leftOut do not begin with "test", the prefix JUnit 3's
 * TestSuite uses to find test methods.
 */
package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.templatehelper.AbstractTemplateHelperTestCase;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import junit.framework.Test;

import org.opencms.file.CmsFile;

public class TestXMLContentTypesUtil extends AbstractTemplateHelperTestCase {
    /**
     * Constructor for TestXMLContentTypesUtil.
     * 
     * @param name the name of the test
     */
    public TestXMLContentTypesUtil(final String name) {
        super(name);
    }

    public static Test suite() {
        return createSuite(TestXMLContentTypesUtil.class, "../../../src/test/config/imports/xmlcontent", "/");
    }

    public void testHappyPath() throws Exception {
        echo("Testing testHappyPath");

        // The controller is built for the same file that is read, but the file handed to the util
        // is what supplies the values.
        CmsContentController controller = createMockController("/testContent.xml");
        CmsFile file = getCmsObject().readFile("/testContent.xml");
        // Locale.GERMAN selects the German variant of each element.
        Map<String, Object> content = XmlContentTypsUtil.getXmlContentLocalAsMap(controller, file, Locale.GERMAN);

        assertExpression("P3", "${PhoneID}", content);
        // PhoneFeatures is repeated, so it maps to a list indexed from 0.
        assertExpression("Fotos", "${PhoneFeatures[0]}", content);
        // Each MobilePhoneSpecifications entry is nested and exposes its child elements FieldName
        // and FieldValue.
        assertExpression("Anzeige:", "${MobilePhoneSpecifications[0].FieldName}", content);
        assertExpression("320x240", "${MobilePhoneSpecifications[0].FieldValue}", content);
        assertExpression("Gewicht:", "${MobilePhoneSpecifications[1].FieldName}", content);
        assertExpression("150", "${MobilePhoneSpecifications[1].FieldValue}", content);
        assertExpression("Farben:", "${MobilePhoneSpecifications[2].FieldName}", content);
        // Numeric-looking values are compared as strings, as the expected "65553" shows.
        assertExpression("65553", "${MobilePhoneSpecifications[2].FieldValue}", content);
        // Description is compared with the line-ending-insensitive helper, so its expected text
        // carries no line breaks.
        assertExpressionWithoutLineendings("Deutschsprachige Beschreibung mit Umlauten: öäü", "${Description}", content);
        // German content has 3 features, while the English variant has 4 (see the English and
        // default tests).
        assertEquals(3, getList("${PhoneFeatures}", content).size());
    }

    public void leftOutVelocitySchemaType() throws Exception {
        echo("Testing testVelocitySchemaType");
        // Create an initialized template context (like from template processor)
        CmsContentController controller = createMockController("/testContent.xml");
        CmsFile file = getCmsObject().readFile("/testVelocityContent.xml");
        Map<String, Object> content = XmlContentTypsUtil.getXmlContentLocalAsMap(controller, file, Locale.GERMAN);

        // Plain text that contains Velocity syntax is expected unchanged; only
        // DescriptionWithVelocity is expected evaluated to "HELLO WORLD".
        assertExpression("Unchanged Velocity expression: $fn.toUpperCase('Hello World')", "${Description}", content);
        assertExpression("Velocity magic: HELLO WORLD", "${DescriptionWithVelocity}", content);
    }

    public void testLocalEnglish() throws Exception {
        echo("Testing testLocalEnglish");
        // This controller path has no leading slash, unlike the other tests; the file that is read
        // is still given separately.
        CmsContentController controller = createMockController("testOnlineForm.xml");
        CmsFile file = getCmsObject().readFile("/testContent.xml");
        Map<String, Object> content = XmlContentTypsUtil.getXmlContentLocalAsMap(controller, file, Locale.ENGLISH);

        assertExpression("P3", "${PhoneID}", content);
        assertExpression("Photo Msging", "${PhoneFeatures[0]}", content);
        assertExpression("Screen:", "${MobilePhoneSpecifications[0].FieldName}", content);
        assertExpression("320x240", "${MobilePhoneSpecifications[0].FieldValue}", content);
        assertExpression("Weight:", "${MobilePhoneSpecifications[1].FieldName}", content);
        assertExpression("150", "${MobilePhoneSpecifications[1].FieldValue}", content);
        assertExpression("Colors Available:", "${MobilePhoneSpecifications[2].FieldName}", content);
        assertExpression("65553", "${MobilePhoneSpecifications[2].FieldValue}", content);
        assertExpressionWithoutLineendings("English Description", "${Description}", content);
        assertEquals(4, getList("${PhoneFeatures}", content).size());
    }

    public void testLocalDefault() throws Exception {
        echo("Testing testLocalDefault");
        CmsContentController controller = createMockController("/testOnlineForm.xml");
        CmsFile file = getCmsObject().readFile("/testContent.xml");
        // The content has no Chinese locale, yet every expectation equals the English test's, so
        // that locale falls back to the English values.
        Map<String, Object> content = XmlContentTypsUtil.getXmlContentLocalAsMap(controller, file, Locale.CHINA);

        assertExpression("P3", "${PhoneID}", content);
        assertExpression("Photo Msging", "${PhoneFeatures[0]}", content);
        assertExpression("Screen:", "${MobilePhoneSpecifications[0].FieldName}", content);
        assertExpression("320x240", "${MobilePhoneSpecifications[0].FieldValue}", content);
        assertExpression("Weight:", "${MobilePhoneSpecifications[1].FieldName}", content);
        assertExpression("150", "${MobilePhoneSpecifications[1].FieldValue}", content);
        assertExpression("Colors Available:", "${MobilePhoneSpecifications[2].FieldName}", content);
        assertExpression("65553", "${MobilePhoneSpecifications[2].FieldValue}", content);
        assertExpressionWithoutLineendings("English Description", "${Description}", content);
        // The fallback keeps the English list length of 4 features.
        assertEquals(4, getList("${PhoneFeatures}", content).size());
    }

    public void leftOutOnlineForm() throws Exception {
        echo("Testing testOnlineForm");
        CmsContentController controller = createMockController("/testOnlineForm.xml");
        CmsFile file = getCmsObject().readFile("/testOnlineForm.xml");
        Map<String, Object> content = XmlContentTypsUtil.getXmlContentLocalAsMap(controller, file, Locale.ENGLISH);

        prettyPrintMap(content);

        // The Date field is expected as a java.util.Date built from epoch milliseconds, not as
        // text.
        assertExpression(new Date(1148888820000l), "${Date}", content);

        // FieldMandatory is expected as a boolean, so it works directly in assertTrue and
        // assertFalse.
        assertTrue("${InputFieldBlock[0].InputField[0].Value.FieldMandatory}", content);

        // InputField entries nest their fields under Value, giving three-level paths such as
        // InputFieldBlock[0].InputField[0].Value.FieldLabel.
        assertExpression("Current mobile number", "${InputFieldBlock[0].InputField[0].Value.FieldLabel}", content);
        assertFalse("${InputFieldBlock[0].InputField[2].Value.FieldMandatory}", content);
        assertExpression("holder_name", "${InputFieldBlock[0].InputField[2].Value.FieldKey}", content);

        assertExpressionWithoutLineendings("<p>Lorem ipsum sit delor amit sans serif Lorem ipsum" + "sit delor amit sans serif Lorem ipsum sit delor...</p>",
                "${Description}", content);
    }

    public void testPage() throws Exception {
        echo("Testing testPage");
        CmsContentController controller = createMockController("/testOnlineForm.xml");
        CmsFile file = getCmsObject().readFile("/testPage.xml");
        // testPage.xml is a page, so its elements appear under the "element" key by element name.
        Map<String, Object> content = XmlContentTypsUtil.getXmlContentLocalAsMap(controller, file, Locale.ENGLISH);

        // The image src is expected to carry the test context's full path to the module resource.
        assertExpression("<div id=\"cscmodule\"><img height=\"49\" alt=\"module_self\" width=\"192\" border=\"0\" src=\"/test-opencms-config/opencms/system/modules/at.talvitor.opencms.modules.commons/resources/img/module_self.gif\" /><div class=\"clearing\">&nbsp;</div><p>Benefit statementlorem ipsum sit deloramit lorem ipsum sit delor amit amit lorem ipsum sit amit sit</p><ul><li><a href=\"#\">Me &amp; My Contacts</a> " + "</li><li><a href=\"#\">Manage my Account</a> "
                + "</li><li><a href=\"#\">Decision Making Tools</a> " + "</li></ul></div><!--end cscmodule-->", "${element.module}", content);

        // module2 is expected to render exactly the same HTML as module.
        assertExpression("<div id=\"cscmodule\"><img height=\"49\" alt=\"module_self\" width=\"192\" border=\"0\" src=\"/test-opencms-config/opencms/system/modules/at.talvitor.opencms.modules.commons/resources/img/module_self.gif\" /><div class=\"clearing\">&nbsp;</div><p>Benefit statementlorem ipsum sit deloramit lorem ipsum sit delor amit amit lorem ipsum sit amit sit</p><ul><li><a href=\"#\">Me &amp; My Contacts</a> " + "</li><li><a href=\"#\">Manage my Account</a> "
                + "</li><li><a href=\"#\">Decision Making Tools</a> " + "</li></ul></div><!--end cscmodule-->", "${element.module2}", content);
    }

    public void leftOutOnlineFormVelocityTemplate() throws Exception {
        echo("Testing testOnlineFormVelocityTemplate");
        CmsContentController controller = createMockController("/testOnlineForm.xml");
        CmsFile file = getCmsObject().readFile("/testOnlineForm.xml");
        Map<String, Object> content = XmlContentTypsUtil.getXmlContentLocalAsMap(controller, file, Locale.ENGLISH);

        // Here an input field element is expected to render as HTML markup rather than as a nested
        // map.
        assertExpressionWithoutLineendings("<!-- InputFieldGeneric: --><input type=\"text\" class=\"w203\" name=\"mobile_number\" id=\"mobile_number\" value=\"\" /><!-- TargetUri: # -->",
                "${InputFieldBlock[0].InputField[0]}", content);

        // A VFS choice field is expected to render as a marker comment followed by the chosen
        // resource path.
        assertExpressionWithoutLineendings("<!-- OpenCmsVFSInChoice: -->/testContent.xml", "${InputFieldBlock[2].InputField[2]}", content);
    }
}
