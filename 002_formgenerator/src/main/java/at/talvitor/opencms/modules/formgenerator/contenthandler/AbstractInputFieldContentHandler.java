/*
 * Reads and checks the request value of one form input field against the field's XML content
 * configuration. Submitted values come from the form-generator context object's parameter maps,
 * and only the first value of a key is used. In validateRequestParam an empty value is checked
 * only against the mandatory flag, and a non-empty one is checked against the configured regular
 * expression through validateValue and isValueValid. At editor save time, resolveValidation
 * compiles the configured expression and reports syntax errors. Error texts are looked up in the
 * content handler's own messages first, then in the module's message bundle.
 */
package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.formgenerator.FieldValueInterface;
import at.talvitor.opencms.modules.formgenerator.FormgeneratorContextObject;
import at.talvitor.opencms.modules.formgenerator.InputFieldHandler;
import at.talvitor.opencms.modules.formgenerator.Messages;
import at.talvitor.opencms.modules.formgenerator.ValidationError;
import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;
import at.talvitor.opencms.modules.velocity.CmsVelocity;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.flex.CmsFlexController;
import org.opencms.i18n.CmsMessages;
import org.opencms.xml.content.CmsDefaultXmlContentHandler;
import org.opencms.xml.content.CmsXmlContentErrorHandler;
import org.opencms.xml.types.I_CmsXmlContentValue;

public abstract class AbstractInputFieldContentHandler extends CmsDefaultXmlContentHandler implements
        InputFieldHandler {

    /**
     * Node names under which each field's configuration is read from the nested content map.
     */
    private final static String FIELD_KEY = "Key";
    private final static String FIELD_LABEL = "Label";
    private final static String FIELD_DEFAULT_VALUE = "DefaultValue";
    private final static String FIELD_MANDATORY = "Mandatory";
    private final static String FIELD_VALIDATION = "Validation";
    private final static String FIELD_ERRORMESSAGE = "ErrorMessage";
    private final static Log LOG = LogFactory
            .getLog(AbstractInputFieldContentHandler.class);

    @Override
    public ValidationError validateRequestParam(HttpServletRequest request,
            NestedContentMap nestedContent) {
        // The request locale is used for both the mandatory and the validation error messages.
        final Locale locale = getCmsObject(request).getRequestContext()
                .getLocale();
        final String value = getParameterValue(request, getKey(nestedContent));

        // isEmpty treats an absent parameter (null) and "" alike, so a blank optional field
        // returns no error and never reaches the regex check.
        if (StringUtils.isEmpty(value)) {
            if (isMandatory(nestedContent)) {
                return new ValidationError(getKey(nestedContent), getMessage(
                        locale, "GUI_FIELDINPUT_TEXT_MANDATORY_1",
                        getLabel(nestedContent)));
            }
        } else {
            // The pattern is applied only to non-empty input, so an optional field left blank
            // passes even if its pattern would reject "".
            ValidationError error = validateValue(nestedContent, value, locale);
            if (error != null) {
                return error;
            }
        }
        // null signals that the field is valid.
        return null;
    }

    protected CmsObject getCmsObject(HttpServletRequest request) {
        return getController(request).getCmsObject();
    }

    protected FormgeneratorContextObject getFormgenerator(
            HttpServletRequest request) {
        return FormgeneratorContextObject.Factory
                .getFormgeneratorContextObject(request);
    }

    protected CmsFlexController getController(HttpServletRequest request) {
        return CmsFlexController.getController(request);
    }

    protected ValidationError validateValue(NestedContentMap nestedContent,
            String value, Locale locale) {
        if (!isValueValid(nestedContent, value)) {
            final String inputFieldErrorMessage = (String) nestedContent
                    .get(FIELD_ERRORMESSAGE);
            // A configured ErrorMessage replaces the generic text; the generic text gets the label
            // and the rejected value as its arguments.
            if (StringUtils.isEmpty(inputFieldErrorMessage)) {
                return new ValidationError(getKey(nestedContent), getMessage(
                        locale, "GUI_FIELDINPUT_TEXT_VALIDATION_2",
                        getLabel(nestedContent), value));
            } else {
                return new ValidationError(getKey(nestedContent),
                        inputFieldErrorMessage);
            }
        }
        return null;
    }

    @Override
    public FieldValueInterface getValue(HttpServletRequest request,
            NestedContentMap nestedContent) {
        final String key = getKey(nestedContent);
        final String value = getParameterValue(request, key);

        // An absent parameter yields the shared EMPTY value instead of null.
        if (value != null) {
            return new FieldValueDefault(value);
        } else {
            return FieldValueDefault.EMPTY;
        }
    }

    protected String getParameterValue(HttpServletRequest request, String key) {
        String[] values = getParameterValues(request, key);
        // isEmpty covers both a null array (key not submitted) and a zero-length one; with several
        // values only the first is returned, e.g. ["a","b"] gives "a".
        if (ArrayUtils.isEmpty(values)) {
            return null;
        }
        return values[0];

    }

    /**
     * Gets all values for the specified parameter
     *
     * @param request
     * @param key
     * @return the values
     */
    protected String[] getParameterValues(HttpServletRequest request, String key) {
        FormgeneratorContextObject formgenerator = getFormgenerator(request);
        // Values come from the context object's parameter map rather than request.getParameter;
        // the map returns null for an unknown key.
        return formgenerator.getParameterValues().get(key);
    }

    protected FileItem getParameterFileItem
            (
                    HttpServletRequest request, String key
            ) {
        FormgeneratorContextObject formgenerator = getFormgenerator(request);
        // The uploaded item is looked up by field key in the context object's file map.
        return formgenerator.getParameterFileItem().get(key);

    }

    @Override
    public FieldValueInterface getDefaultValue(HttpServletRequest request,
            NestedContentMap nestedContent) {
        // set the value of the previous Request (if available)
        final String value = getParameterValue(request, getKey(nestedContent));
        // Precedence is the value from the previous submission, then the rendered DefaultValue
        // expression, then EMPTY, so input the user typed is shown again after a failed
        // validation.
        if (value != null) {
            return new FieldValueDefault(value);
        }

        // use no default value
        Object expression = nestedContent.get(FIELD_DEFAULT_VALUE);
        if (expression == null) {
            return FieldValueDefault.EMPTY;
        }

        // process the Expression to get the Default Value
        final String result = CmsVelocity.processString(
                getCmsObject(request), new VelocityContext(), expression
                        .toString(), request, null);
        return new FieldValueDefault(result);
    }

    @Override
    public String getKey(NestedContentMap nestedContent) {
        // Key is required; without it a warning is logged and IllegalArgumentException is thrown,
        // so every method here that calls getKey fails for that field.
        String inputFieldKey = (String) nestedContent.get(FIELD_KEY);

        if (inputFieldKey != null) {
            return inputFieldKey;
        }

        LOG.warn("This inputField has no FieldKey.");
        throw new IllegalArgumentException("This inputField has no FieldKey.");
    }

    @Override
    public String getLabel(NestedContentMap nestedContent) {
        return (String) nestedContent.get(FIELD_LABEL);
    }

    @Override
    public boolean isHidden(NestedContentMap nestedContent) {
        return false;
    }

    @Override
    public boolean isMandatory(NestedContentMap nestedContent) {
        // An absent Mandatory node counts as optional.
        final Boolean mandatory = (Boolean) nestedContent.get(FIELD_MANDATORY);

        if (mandatory != null) {
            return mandatory.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Pattern.matches needs the whole value to match, e.g. "[0-9]+" accepts "123" but rejects
     * "12a"; an empty or absent pattern means no constraint. The pattern is compiled again on
     * every call.
     */
    protected boolean isValueValid(NestedContentMap nestedContent, String value) {
        final String regex = (String) nestedContent
                .get(getFieldValidation());
        if (StringUtils.isEmpty(regex)) {
            return true;
        }
        return Pattern.matches(regex, value);
    }

    @Override
    public CmsXmlContentErrorHandler resolveValidation(CmsObject cms,
            I_CmsXmlContentValue value, CmsXmlContentErrorHandler errorHandler) {
        final CmsXmlContentErrorHandler result = super.resolveValidation(cms,
                value, errorHandler);
        // After the default validation, only the element whose name equals the validation node is
        // compiled as a pattern; its errors go into the same handler that is returned.
        if (getFieldValidation().equals(value.getName())) {
            validateRegexPattern(cms, value, result);
        }
        return result;
    }

    protected void validateRegexPattern(CmsObject cms,
            I_CmsXmlContentValue value, CmsXmlContentErrorHandler errorHandler) {
        final String inputFieldValidation = value.getStringValue(cms);
        // An empty expression is skipped, consistent with isValueValid treating it as no
        // constraint.
        if (StringUtils.isNotEmpty(inputFieldValidation)) {
            try {
                Pattern.compile(inputFieldValidation);
            } catch (PatternSyntaxException e) {
                errorHandler.addError(value,
                        "The Expression is an invalid regex: " + e.getMessage());
            }
        }
    }

    /**
     * resolveValidation and isValueValid both read the node name from here, so a subclass that
     * overrides it changes both together.
     */
    protected String getFieldValidation() {
        return FIELD_VALIDATION;
    }

    /**
     * Gets a localized message via CmsMessages. If no message can be found via
     * default CmsMessages mechanism the package Messages of the formgenerator
     * is used.
     *
     * @param locale
     * @param messageKey
     * @param args
     * @return the localized message
     */
    protected String getMessage(Locale locale, String messageKey,
            Object... args) {
        // The handler's own bundle is tried first; an unknown key falls back to the formgenerator
        // Messages bundle with the same arguments.
        String message = getMessages(locale).key(messageKey, args);

        if (CmsMessages.isUnknownKey(message)) {
            return Messages.get().getBundle(locale)
                    .key(messageKey, args);
        }

        return message;
    }

}
