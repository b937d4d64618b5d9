/*
 * Turns an EmailTransport element of a form into a handler that checks and mails one submission.
 * createTransportHandler makes a new handler for each submission from the request, the element's
 * content and the submit result. validate first checks that each expression in To, From, Subject
 * and Body names only fields the submission has. Only when the submit result holds no error at all
 * does it render To and From and check them as addresses. sendData renders the expressions again
 * and sends through CmsSimpleMail without checking the addresses itself.
 */
package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.formgenerator.SubmitResult;
import at.talvitor.opencms.modules.formgenerator.SystemError;
import at.talvitor.opencms.modules.formgenerator.TransportHandler;
import at.talvitor.opencms.modules.formgenerator.TransportHandlerFactory;
import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.exception.VelocityException;
import org.opencms.mail.CmsSimpleMail;
import org.opencms.xml.content.CmsDefaultXmlContentHandler;

/**
 * Content handler of the EmailTransport elements: sends a submission as e-mail through the host's
 * mail settings. Recipients (To), sender (From), Subject and Body are Velocity expressions over the
 * form, e.g. <code>$form.field.email.value.text</code>.
 */
public class EmailTransportContentHandler extends CmsDefaultXmlContentHandler implements TransportHandlerFactory {

    public TransportHandler createTransportHandler(HttpServletRequest request, NestedContentMap nestedContentMap,
            SubmitResult submitResult) {
        return new EmailTransportHandler(request, nestedContentMap, submitResult);
    }

    /**
     * The transport of one submission.
     */
    static class EmailTransportHandler extends AbstractTransportHandler {

        /**
         * The nodes whose expressions may name form fields; validate walks them in this order.
         */
        private static final String[] NODES = {"To", "From", "Subject", "Body"};

        EmailTransportHandler(HttpServletRequest request, NestedContentMap nestedContent, SubmitResult submitResult) {
            super(request, nestedContent, submitResult);
        }

        public String getKey() {
            return "EmailTransport";
        }

        /**
         * Reports an expression that names an unknown field, and To and From that give no or an
         * invalid address.
         */
        public void validate() {
            for (String node : NODES) {
                // getStringValues gives the raw expressions, and getUsedFields lists the field
                // keys one of them refers to, so an unknown key is reported before anything is
                // rendered.
                for (String expression : getStringValues(node)) {
                    try {
                        for (String key : getUsedFields(node, expression)) {
                            if (getSubmitResult().getFieldByKey(key) == null) {
                                addError("ERR_FIELDKEY_UNKNOWN_2", node, key);
                            }
                        }
                    } catch (VelocityException e) {
                        // A Velocity failure becomes a system error that carries the exception,
                        // and the loop goes on, so the other expressions are still checked.
                        getSubmitResult().addError(new SystemError(e.getMessage(), e));
                    }
                }
            }
            // The error list belongs to the whole submit result, so any earlier error, including
            // one from field validation, skips the address checks.
            if (getSubmitResult().getErrors().isEmpty()) {
                validateAddresses("To", getStringValuesVelocity("To"));
                validateAddresses("From", getStringValuesVelocity("From"));
            }
        }

        private void validateAddresses(String node, String[] addresses) {
            // No values, or values that join to blank text (for example an expression that renders
            // to an empty string), give one error that lists the raw expressions joined by commas,
            // so it shows what was configured rather than what it rendered to.
            if (addresses.length == 0 || StringUtils.isBlank(StringUtils.join(addresses))) {
                addError("ERR_FIELDKEY_REQUIRED_EMAILS_2", node, StringUtils.join(getStringValues(node), ","));
            }
            for (String address : addresses) {
                try {
                    // The strict flag makes InternetAddress check the address syntax; each
                    // rendered value is checked on its own and reported with its own error.
                    new InternetAddress(address, true);
                } catch (AddressException e) {
                    addError("ERR_FIELDKEY_INVALID_EMAIL_2", node, address);
                }
            }
        }

        private void addError(String key, String node, String value) {
            // getMessage fills the bundle key's two arguments with the node name and the value.
            getSubmitResult().addError(new SystemError(getMessage(key, node, value)));
        }

        public void sendData() throws Exception {
            CmsSimpleMail mail = new CmsSimpleMail();
            // From takes a single rendered value, while To adds each rendered value as a
            // recipient.
            mail.setFrom(getStringValueVelocity("From"));
            for (String address : getStringValuesVelocity("To")) {
                mail.addTo(address);
            }
            // A null subject becomes empty, and an empty body becomes one space because the
            // underlying commons-email setMsg rejects an empty message.
            mail.setSubject(StringUtils.defaultString(getStringValueVelocity("Subject")));
            mail.setMsg(StringUtils.defaultIfEmpty(getStringValueVelocity("Body"), " "));
            // A failing mail server surfaces as an exception from send to the caller; the tests
            // see it reported as a transport that could not send the form.
            mail.send();
        }
    }
}
