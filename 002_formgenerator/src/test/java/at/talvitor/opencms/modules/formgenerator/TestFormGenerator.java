/*
 * Integration tests of the form generator on a running OpenCms host. setUp creates five form
 * contents once and publishes them. Each test then drives a form through
 * FormgeneratorContextObject.processRequest with a built request, response and flex controller, or
 * renders the whole page through the resource manager. A submit is marked by the action parameter,
 * "send" where FormConfig sets it and "dispatchAction" in the tests of forms that set none. Mails
 * go to a local SMTP server started inside a test. The captcha tests ask for the session's
 * challenge and solve the sum, so all requests of one test share one session.
 */
package at.talvitor.opencms.modules.formgenerator;

import at.talvitor.opencms.modules.formgenerator.contenthandler.FieldValueCaptcha;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;
import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;
import at.talvitor.opencms.testing.AbstractOpenCmsModuleTestCase;
import at.talvitor.opencms.testing.AbstractOpenCmsTestCase;
import at.talvitor.opencms.testing.CmsFlexControllerFactory;
import at.talvitor.opencms.testing.servlet.ServletRequestFactory;
import at.talvitor.opencms.testing.servlet.ServletResponseFactory;
import at.talvitor.opencms.testing.servlet.ServletSessionFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import junit.framework.Test;

import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;

import com.dumbster.smtp.SimpleSmtpServer;
import com.dumbster.smtp.SmtpMessage;

/**
 * Form processing as a form content's template runs it, on the host with the module's files installed
 * from src/main/opencms and a local SMTP stand-in at the host's mail settings.
 */
public class TestFormGenerator extends AbstractOpenCmsModuleTestCase {

    /**
     * Module name, used to build the schema location of each created form.
     */
    private static final String MODULE = "at.talvitor.opencms.modules.formgenerator";

    /**
     * VFS path of the captcha preset; the captcha forms link to it, and the image link carries it
     * as cp.
     */
    private static final String CAPTCHA = "/system/workplace/admin/captcha/default.xml";

    /**
     * Fields shared by the contact forms. name is mandatory and has a Velocity default. email must
     * match the regex and has its own error text. zip must be digits and gets the generic
     * invalid-value message.
     */
    private static final String FIELDS = "<FormConfig><ActionParam>send</ActionParam></FormConfig>"
        + "<TextField><Key>name</Key><Label>Name</Label><DefaultValue>$velocity.class.simpleName</DefaultValue>"
        + "<Mandatory>true</Mandatory></TextField><TextField><Key>email</Key><Label>E-mail</Label>"
        + "<Validation>[^@]+@[^@]+</Validation><ErrorMessage>Please give an e-mail address.</ErrorMessage></TextField>"
        + "<TextField><Key>zip</Key><Label>ZIP</Label><Validation>[0-9]+</Validation></TextField>";

    /**
     * Created anew in setUp for each test and given to every request of that test, so a challenge
     * asked in one request is still there when the answer is checked in the next.
     */
    private HttpSession session;

    public TestFormGenerator(final String name) {
        super(name);
    }

    public static Test suite() {
        // the host's setup installs the module folder src/main/opencms
        return AbstractOpenCmsTestCase.createSuite(TestFormGenerator.class, null, "/");
    }

    @Override
    protected void setUp() throws Exception {
        session = ServletSessionFactory.createSession();
        // The forms stay in the host for the whole suite, so checking one path makes setUp create
        // and publish all five only on its first run.
        if (!getCmsObject().existsResource("/contact.xml")) {
            // Mails one fixed recipient and the submitted email, with the name in the subject and
            // every field as key=value; in the body.
            form("/contact.xml", FIELDS + "<EmailTransport><To>office@example.org</To><To>$form.field.email.value.text</To>"
                + "<From>form@example.org</From><Subject>Contact from $form.field.name.value.text</Subject>"
                + "<Body>#foreach($f in $form.fields)$f.key=$f.value.text;#end</Body></EmailTransport>");
            // To names the field phone, which the form does not have, for the unknown-field check.
            form("/unknown.xml", FIELDS + "<EmailTransport><To>$form.field.phone.value.text</To><From>form@example.org</From>"
                + "</EmailTransport>");
            // Only a captcha field, with AppendTimestamp off so that the image link ends with the
            // preset path, which the captcha test checks with endsWith.
            form("/captcha.xml", "<FormConfig/><CaptchaField><Key>captcha</Key><Preset><link type=\"WEAK\"><target>"
                + "<![CDATA[" + CAPTCHA + "]]></target></link></Preset><AppendTimestamp>false</AppendTimestamp></CaptchaField>");
            // Links a preset path that does not exist, for the case without a captcha service.
            form("/nopreset.xml", "<FormConfig/><CaptchaField><Key>captcha</Key><Preset><link type=\"WEAK\"><target>"
                + "<![CDATA[/system/missing.xml]]></target></link></Preset></CaptchaField>");
            // A complete page with a name, a captcha and a mail transport, used by the rendering
            // test.
            form("/page.xml", "<FormConfig><ActionParam>send</ActionParam></FormConfig><TextField><Key>name</Key>"
                + "<Label>Name</Label></TextField><CaptchaField><Key>captcha</Key><Label>Sum</Label><Preset><link type=\"WEAK\">"
                + "<target><![CDATA[" + CAPTCHA + "]]></target></link></Preset></CaptchaField><EmailTransport><To>"
                + "office@example.org</To><From>form@example.org</From><Subject>Page</Subject><Body>$form.field.name.value.text"
                + "</Body></EmailTransport>");
            OpenCms.getPublishManager().publishProject(getCmsObject());
            // waitWhileRunning blocks until the publish job has finished, so no test starts while
            // it is still running.
            OpenCms.getPublishManager().waitWhileRunning();
        }
    }

    private void form(final String path, final String elements) throws Exception {
        // Created as the "form" resource type against the module's form schema; the given elements
        // are wrapped in one English Form with the title Contact and stored as UTF-8 bytes.
        getCmsObject().createResource(path, OpenCms.getResourceManager().getResourceType("form").getTypeId(),
            ("<Forms xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"opencms://system/"
                + "modules/" + MODULE + "/schemas/form.xsd\"><Form language=\"en\"><Title>Contact</Title>" + elements
                + "</Form></Forms>").getBytes("UTF-8"), null);
        getCmsObject().unlockResource(path);
    }

    /** A request of the session for the form, with the given parameters. */
    private HttpServletRequest request(final String path, final String... params) {
        // Parameters come as name, value pairs, each name with a single value; an odd count
        // indexes past the end of the array.
        Map<String, String[]> map = new HashMap<String, String[]>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], new String[] {params[i + 1]});
        }
        return new ServletRequestFactory.Builder().setParams(map).setPathInfo(path).setSession(session).build();
    }

    /** Runs processRequest for the form with a request of the given parameters, as its template does. */
    private FormgeneratorContextObject process(final String path, final String... params) throws Exception {
        HttpServletRequest request = request(path, params);
        HttpServletResponse response = ServletResponseFactory.createResponse();
        // Each call logs in as Admin with a fresh CmsObject, so no request state is left over from
        // an earlier process call.
        CmsObject cms = OpenCms.getAuthorizationHandler().initCmsObject(request, "Admin", "admin");
        // A flex controller is bound to this request before the content is read and processed.
        CmsFlexControllerFactory.createCmsFlexController(cms, path, request, response);
        FormgeneratorContextObject formgenerator = new FormgeneratorContextObject.Factory().create(new VelocityContext(),
            request, response);
        // The form content is passed as a map of its elements, and the isForward methods then show
        // which outcome processRequest chose.
        formgenerator.processRequest(content(cms, path, request, response));
        return formgenerator;
    }

    /** Renders the form page through the host's resource manager, with a request of the given parameters. */
    private String render(final String path, final String... params) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The request context's URI is set to the page so that the resource manager renders it as
        // the current page.
        getCmsObject().getRequestContext().setUri(path);
        OpenCms.getResourceManager().loadResource(getCmsObject(), getCmsObject().readResource(path), request(path, params),
            ServletResponseFactory.createResponse(out));
        return out.toString("UTF-8");
    }

    public void testFormPageShowsTheCaptchaAndSends() throws Exception {
        String page = render("/page.xml");
        assertTrue(page, page.contains("<input type=\"submit\""));
        // The text between the captcha label and its input holds the challenge, and answer pulls
        // the two numbers out of it.
        String challenge = page.substring(page.indexOf("<label>Sum</label>"), page.indexOf("<input name=\"captcha\""));
        SimpleSmtpServer smtp = startSmtp();
        try {
            // This request carries send, the name and the solved sum in the same session that saw
            // the challenge, so it is a valid submit.
            page = render("/page.xml", "send", "x", "name", "Max", "captcha", answer(challenge));
            assertTrue(page, page.contains("Thank you."));
            assertEquals(1, smtp.getReceivedEmailSize());
        } finally {
            smtp.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> content(CmsObject cms, String path, HttpServletRequest request,
        HttpServletResponse response) {
        return (Map<String, Object>) CmsContentController.createController(cms, request, response).getMappedFileContent()
            .get(path);
    }

    public void testCaptchaSettingsAreCopiedOnceAndNeverOverwritten() throws Exception {
        // the module action copied them into the Offline project when the host started
        assertEquals(getCmsObject().readProject("Offline").getUuid(), getCmsObject().readResource(CAPTCHA)
            .getProjectLastModified());
        // The preset as it is set up sets ImageWidth 200; the test changes this to 300 and
        // restores it afterwards.
        String preset = new String(getCmsObject().readFile(CAPTCHA).getContents(), "UTF-8");
        assertTrue(preset, preset.contains("<ImageWidth><![CDATA[200]]></ImageWidth>"));
        getCmsObject().lockResource(CAPTCHA);
        org.opencms.file.CmsFile file = getCmsObject().readFile(CAPTCHA);
        file.setContents(preset.replace("[200]", "[300]").getBytes("UTF-8"));
        getCmsObject().writeFile(file);
        getCmsObject().unlockResource(CAPTCHA);
        try {
            // The edit must hold, and finally writes the original bytes back so that later tests
            // still see width 200, which the image link check expects.
            assertTrue(new String(getCmsObject().readFile(CAPTCHA).getContents(), "UTF-8").contains("[300]"));
        } finally {
            getCmsObject().lockResource(CAPTCHA);
            file.setContents(preset.getBytes("UTF-8"));
            getCmsObject().writeFile(file);
            getCmsObject().unlockResource(CAPTCHA);
        }
    }

    public void testFirstCallShowsInputWithDefaults() throws Exception {
        // Without the action parameter the form is only shown for input.
        FormgeneratorContextObject formgenerator = process("/contact.xml");
        assertTrue(formgenerator.isForwardInput());
        assertEquals("send", formgenerator.getActionParam());
        SubmitResultField name = formgenerator.getResult().getFieldByKey("name");
        // The name default is a Velocity expression, and its rendered value is the simple class
        // name of the object bound as velocity.
        assertEquals("VelocityContextObject", name.getValue().getText());
        assertEquals("Name", name.getLabel());
        assertTrue(name.isMandatory());
        assertEquals("InputFieldText", name.getTypeName());
        // A field without a default starts with empty text, not null.
        assertEquals("", formgenerator.getResult().getFieldByKey("email").getValue().getText());
        // the previous request's value wins over the default
        assertEquals("Max", process("/contact.xml", "name", "Max").getResult().getFieldByKey("name").getValue().getKey());
        // A plain request has no uploads, so the map of file items is empty.
        assertTrue(formgenerator.getParameterFileItem().isEmpty());
    }

    public void testSubmitWithInvalidFieldsSendsNothing() throws Exception {
        SimpleSmtpServer smtp = startSmtp();
        try {
            // name missing, email without @ and zip with a letter: all three fail, each with its
            // own message.
            FormgeneratorContextObject formgenerator = process("/contact.xml", "send", "x", "email", "nomail", "zip", "12a");
            assertTrue(formgenerator.isForwardValidationError());
            Map<String, ValidationError> errors = formgenerator.getResult().getValidationErrors();
            assertEquals("Please fill in the field \"Name\".", errors.get("name").getMessage());
            assertEquals("Please give an e-mail address.", errors.get("email").getMessage());
            // zip has no ErrorMessage of its own, so it gets the generic message quoting the value
            // and the label.
            assertEquals("The value \"12a\" of the field \"ZIP\" is not valid.", errors.get("zip").getMessage());
            // Field errors stop the transport, so no mail arrives.
            assertEquals(0, smtp.getReceivedEmailSize());
        } finally {
            smtp.stop();
        }
    }

    public void testValidSubmitSendsMailAndTransportErrors() throws Exception {
        SimpleSmtpServer smtp = startSmtp();
        try {
            FormgeneratorContextObject formgenerator = process("/contact.xml", "send", "x", "name", "Max", "email",
                "max@example.org", "zip", "1010");
            // The error list is the assertion message, so a failed send shows why it failed.
            assertTrue(formgenerator.getResult().getErrors().toString(), formgenerator.isForwardSuccess());
            assertEquals("x", formgenerator.getParameterValues().get("send")[0]);
            assertEquals(1, smtp.getReceivedEmailSize());
            // getReceivedEmail returns an iterator, and its first message is the only one.
            SmtpMessage mail = (SmtpMessage) smtp.getReceivedEmail().next();
            assertEquals("Contact from Max", mail.getHeaderValue("Subject"));
            assertTrue(mail.getHeaderValue("To"), mail.getHeaderValue("To").contains("office@example.org"));
            // The body loop renders each field as key=value; in field order.
            assertTrue(mail.getBody(), mail.getBody().contains("name=Max;email=max@example.org;zip=1010;"));
            assertEquals("", formgenerator.getClose());
            // a transport whose expression names an unknown field sends nothing
            formgenerator = process("/unknown.xml", "send", "x", "name", "Max", "email", "a@b", "zip", "1");
            assertTrue(formgenerator.isForwardError());
            assertEquals("The element \"To\" uses the unknown form field \"phone\".",
                formgenerator.getResult().getErrors().get(0).getMessage());
            // Nothing was sent for the unknown form, so the count stays at the 1 from the first
            // submit.
            assertEquals(1, smtp.getReceivedEmailSize());
        } finally {
            smtp.stop();
        }
        // no SMTP server: sending fails
        FormgeneratorContextObject formgenerator = process("/contact.xml", "send", "x", "name", "Max", "email", "a@b");
        assertTrue(formgenerator.isForwardError());
        assertTrue(formgenerator.getResult().getErrors().get(0).getMessage(),
            formgenerator.getResult().getErrors().get(0).getMessage().startsWith(
                "The transport \"EmailTransport\" could not send the form: "));
    }

    public void testCaptchaFieldValidatesTheAnswer() throws Exception {
        // The first call has no answer and only builds the captcha value; its image link carries
        // the preset's size as cw and ch and the preset path as cp.
        FieldValueCaptcha value = (FieldValueCaptcha) process("/captcha.xml").getResult().getFieldByKey("captcha").getValue();
        assertTrue(value.getImageLink(), value.getImageLink().endsWith("captcha.jsp?cw=200&ch=60&cp=" + CAPTCHA));
        // Prefixing x means the answer can never equal the sum.
        assertEquals("The answer to the security question is not correct.", process("/captcha.xml", "dispatchAction", "x",
            "captcha", "x" + answer(value)).getResult().getValidationErrors().get("captcha").getMessage());
        value.getTextCaptcha();
        // An empty answer is a validation error, not a success.
        assertTrue(process("/captcha.xml", "dispatchAction", "x", "captcha", "").isForwardValidationError());
        // answer asks the session for a challenge and solves it, so the submit succeeds.
        assertTrue(process("/captcha.xml", "dispatchAction", "x", "captcha", answer(value)).isForwardSuccess());
        // a preset that cannot be read: no captcha service
        assertEquals("The answer to the security question is not correct.", process("/nopreset.xml", "dispatchAction", "x",
            "captcha", "1").getResult().getValidationErrors().get("captcha").getMessage());
    }

    /**
     * Starts the SMTP stand-in at the host's mail settings. Its own start(..) can miss the notify of
     * the server thread and wait forever; holding the server's monitor from before the thread starts
     * until wait() lets no notify go by.
     */
    private static SimpleSmtpServer startSmtp() throws InterruptedException {
        // The server listens on port 2525, where the host's mail settings point.
        SimpleSmtpServer smtp = new SimpleSmtpServer(2525);
        synchronized (smtp) {
            new Thread(smtp).start();
            // wait releases the monitor so the server thread can take it and notify; the 10 second
            // limit stops a test hanging if no notify comes.
            smtp.wait(10000);
        }
        return smtp;
    }

    /** Asks the session's text challenge (a sum) and solves it. */
    private static String answer(final FieldValueCaptcha value) {
        return answer(value.getTextCaptcha());
    }

    /** Solves a text challenge (a sum). */
    private static String answer(final String challenge) {
        // Takes the first two digit runs with non-digits between them; for example "3 + 4" gives 3
        // and 4 and the answer "7".
        Matcher sum = Pattern.compile("(\\d+)\\D+(\\d+)").matcher(challenge);
        // A challenge without two numbers fails the test, with the challenge as the message.
        assertTrue(challenge, sum.find());
        return String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)));
    }

    public void testHelperFindsConfigFieldsAndTransports() throws Exception {
        // A request with only a path info is enough here, and the helper is built with a null
        // response.
        HttpServletRequest request = new ServletRequestFactory.Builder().setPathInfo("/contact.xml").build();
        FormGeneratorHelper helper = new FormGeneratorHelper(request, content(getCmsObject(), "/contact.xml", request,
            null));
        assertEquals("send", helper.getFormConfig().get("ActionParam"));
        // The three text fields count as input fields, but FormConfig and EmailTransport do not;
        // the order follows the content.
        assertEquals(3, helper.getInputFields().size());
        assertEquals("name", helper.getInputFields().get(0).get("Key"));
        // The captcha preset is a content without FormConfig, so getFormConfig must refuse it.
        NestedContentMap preset = (NestedContentMap) content(getCmsObject(), CAPTCHA, request, null);
        try {
            new FormGeneratorHelper(request, preset).getFormConfig();
            fail("a content without form configuration");
        } catch (IllegalArgumentException e) {
            assertEquals("Found no FormConfigHandler in the current resource content.", e.getMessage());
        }
    }
}
