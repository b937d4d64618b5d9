package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.formgenerator.FormgeneratorContextObject;
import at.talvitor.opencms.modules.formgenerator.Messages;
import at.talvitor.opencms.modules.formgenerator.SubmitResult;
import at.talvitor.opencms.modules.formgenerator.SubmitResultField;
import at.talvitor.opencms.modules.formgenerator.TransportHandler;
import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;
import at.talvitor.opencms.modules.velocity.CmsVelocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.functors.ExceptionTransformer;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;
import org.opencms.file.CmsObject;
import org.opencms.flex.CmsFlexController;
import org.opencms.i18n.CmsLocaleManager;
import org.opencms.i18n.CmsMessages;

/**
 * Provides helper methods for TransportHandlers
 */
public abstract class AbstractTransportHandler implements TransportHandler {

    private final HttpServletRequest request;
    private final NestedContentMap nestedContent;
    private final SubmitResult submitResult;

    /**
     * @param request       the request
     * @param nestedContent the nested content of the ActionType of the actual form
     * @param submitResult  the result of the submission
     */
    public AbstractTransportHandler(HttpServletRequest request, NestedContentMap nestedContent, SubmitResult submitResult) {
        this.request = request;
        this.nestedContent = nestedContent;
        this.submitResult = submitResult;
    }

    /**
     * @return the request
     */
    protected HttpServletRequest getRequest() {
        return request;
    }

    /**
     * @return the nestedContent
     */
    protected NestedContentMap getNestedContent() {
        return nestedContent;
    }

    /**
     * @return the submitResult
     */
    protected SubmitResult getSubmitResult() {
        return submitResult;
    }

    /**
     * Evaluates an expression via velocity with a dummy field {@link Transformer} and returns a list of the keys
     * which were requested.
     *
     * @param nodeKey    the nodeKey of the fieldkey
     * @param expression the expression to evaluate
     * @return the list of field keys which were requested in the expression
     * @throws VelocityException if the expression cannot be evaluated
     */
    @SuppressWarnings("unchecked")
    protected List<String> getUsedFields(String nodeKey, String expression) throws VelocityException {
        // Lookups on form.field go to the dummy transformer, which records each key and resolves
        // it to null. This lets the expression run without real values.
        DummyFieldTransformer dummyFieldTransformer = new DummyFieldTransformer();
        Map<String, Object> formMap = new HashMap<String, Object>();
        formMap.put("field", LazyMapUtil.decorate(new HashMap<String, Object>(), dummyFieldTransformer));
        formMap.put("fields", getSubmitResult().getFields());
        VelocityContext velocityContext = new VelocityContext();
        // Any other name looked up on form goes to ExceptionTransformer, which throws, so an
        // unknown top-level name ends the evaluation with an error.
        velocityContext.put("form", LazyMapUtil.decorate(formMap, ExceptionTransformer.getInstance()));
        try {
            CmsVelocity.processString(getCmsObject(), velocityContext, expression, getRequest(), null);
        } catch (RuntimeException e) {
            throw new VelocityException(getMessage("ERR_FIELDKEY_INVALID_EXPRESSION_2", nodeKey, expression), e);
        }
        // Keys come back in lookup order and repeat if the expression refers to a field more than
        // once.
        return dummyFieldTransformer.getKeys();
    }

    /**
     * Processes an expression via velocity.
     *
     * @param expression the expression
     * @return the result of the evaluated expression
     */
    protected String processStringVelocity(String expression) {
        return CmsVelocity.processString(getCmsObject(), createVelocityContext(), expression, getRequest(), null);
    }

    /**
     * @return a new {@link VelocityContext} with a preset form variable which holds all the values and keys.
     */
    protected VelocityContext createVelocityContext() {
        VelocityContext context = new VelocityContext();
        context.put("form", createFormMap());
        return context;
    }

    /**
     * @return a template friendly map with all the information that was sent
     */
    private Map<String, Object> createFormMap() {
        // form.field maps each field key to its result field, and a later field with the same key
        // replaces an earlier one. form.fields keeps the full list.
        Map<String, Object> formMap = new HashMap<String, Object>();
        Map<String, Object> fieldMap = new HashMap<String, Object>();
        for (SubmitResultField resultField : getSubmitResult().getFields()) {
            fieldMap.put(resultField.getKey(), resultField);
        }
        formMap.put("field", fieldMap);
        formMap.put("fields", getSubmitResult().getFields());
        return formMap;
    }

    /**
     * @return the CmsObject associated with the request
     */
    protected CmsObject getCmsObject() {
        return CmsFlexController.getController(getRequest()).getCmsObject();
    }

    /**
     * Same as {@link #getStringValues(String)}, except that the strings are evaluated as velocity expressions first.
     *
     * @param nodeKey the nodekey of the xmlcontent element
     * @return the list of String values for the specified nodeKey
     */
    protected String[] getStringValuesVelocity(String nodeKey) {
        // Overwrites the array from getStringValues in place. That method builds a new array on
        // every call, so the nested content itself is not changed.
        String[] values = getStringValues(nodeKey);
        for (int i = 0; i < values.length; i++) {
            values[i] = processStringVelocity(values[i]);
        }
        return values;
    }

    /**
     * Same as {@link #getStringValue(String)}, except that the string is evaluated as a velocity expression first.
     *
     * @param nodeKey the nodekey of the xmlcontent element
     * @return the first string value for the specified nodeKey
     */
    protected String getStringValueVelocity(String nodeKey) {
        String value = getStringValue(nodeKey);
        // An empty value returns null without calling Velocity.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return processStringVelocity(value);
    }

    /**
     * @param nodeKey the nodekey of the xmlcontent element
     * @return the list of string values for the specified nodeKey
     */
    protected String[] getStringValues(String nodeKey) {
        // A repeated element arrives as a List, and each entry is converted with toString. A
        // single value becomes a one-element array, and a missing one an empty array.
        Object obj = getNestedContent().get(nodeKey);
        String[] values;
        if (obj == null) {
            values = new String[0];
        } else if (obj instanceof List) {
            List<Object> objectlist = (List<Object>) obj;
            List<String> valueList = new ArrayList<String>();
            for (Object object : objectlist) {
                valueList.add(object.toString());
            }
            values = valueList.toArray(new String[valueList.size()]);
        } else {
            values = new String[]{obj.toString()};
        }
        return values;
    }

    /**
     * @param nodeKey the nodekey of the xmlcontent element
     * @return the first string value for the specified nodeKey
     */
    protected String getStringValue(String nodeKey) {
        String[] values = getStringValues(nodeKey);
        if (ArrayUtils.isEmpty(values)) {
            return null;
        }
        return values[0];
    }

    /**
     * Gets a localized message. If no message can be found via the {@link CmsMessages} of the content handler the
     * package {@link Messages} of the formgenerator is used.
     *
     * @param messageKey the key of the message
     * @param args       arguments for String formatting
     * @return the localized message
     */
    protected String getMessage(String messageKey, Object... args) {
        CmsMessages cmsMessages = getNestedContent().getXmlContentDefinition().getContentHandler().getMessages(getLocale());
        String message = cmsMessages.key(messageKey, args);

        if (CmsMessages.isUnknownKey(message)) {
            return Messages.get().getBundle(getLocale()).key(messageKey, args);
        }

        return message;
    }

    protected FormgeneratorContextObject getFormgenerator() {
        return FormgeneratorContextObject.Factory.getFormgeneratorContextObject(getRequest());
    }

    /**
     * @return the locale of the request or the default locale if the request is null
     */
    protected Locale getLocale() {
        // Without a request the default locale is used, so messages can still be built.
        if (getRequest() != null) {
            CmsFlexController controller = CmsFlexController.getController(getRequest());
            return controller.getCmsObject().getRequestContext().getLocale();
        } else {
            return CmsLocaleManager.getDefaultLocale();
        }
    }

    /**
     * Records the keys looked up during a dry run of an expression. Every lookup resolves to null.
     */
    private class DummyFieldTransformer implements Transformer {

        private final List<String> keys = new ArrayList<String>();

        /**
         * {@inheritDoc}
         */
        public Object transform(Object input) {
            // Null keys are not recorded.
            if (input != null) {
                keys.add(input.toString());
            }
            return null;
        }

        /**
         * @return the keys
         */
        public List<String> getKeys() {
            return keys;
        }
    }

}
