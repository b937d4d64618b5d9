/*
 * Drives one form page request for a Velocity template. It reads the submitted parameters and
 * uploaded files, builds a SubmitResult from the input fields, and sets a forward state that the
 * template reads through the isForward getters. Factory stores one instance per request under a
 * request attribute, and close removes it. processRequest must run before the getters give
 * meaningful values: it asks FormGeneratorHelper for the form configuration, input fields and
 * transport handlers, then settles on input, validation error, error or success. All transport
 * handlers are validated before any of them sends data.
 */
package at.talvitor.opencms.modules.formgenerator;

import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;
import at.talvitor.opencms.modules.velocity.AbstractContextObject;
import at.talvitor.opencms.modules.velocity.ContextObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.util.CmsRequestUtil;

public class FormgeneratorContextObject extends AbstractContextObject {
	
	private static final Log LOG = LogFactory.getLog(FormgeneratorContextObject.class);
	/**
	 * Request attribute key under which Factory keeps the instance for the rest of the request.
	 */
	private static final String ATTRIBUTE_FORMGENERATOR_CONTEXTOBJECT = "at.talvitor.opencms.modules.formgenerator.__FormgeneratorContextObject";
	
	/**
	 * The possible values of forward; processRequest sets one of them, and each is tested by one
	 * isForward getter.
	 */
	private static final String FORWARD_SUCCESS = "success";
	private static final String FORWARD_INPUT = "input";
	private static final String FORWARD_VALIDATION_ERROR = "validationError";
	private static final String FORWARD_ERROR = "error";

	public static class Factory implements ContextObjectFactory {
		public FormgeneratorContextObject create(VelocityContext pageContext, HttpServletRequest request, HttpServletResponse response) {
			// Reuses the instance already stored on this request, so every template on the same
			// request sees the same form state.
			FormgeneratorContextObject contextObject =  getFormgeneratorContextObject(request);
			if (contextObject == null) {
				contextObject = new FormgeneratorContextObject(pageContext, request, response);
				request.setAttribute(ATTRIBUTE_FORMGENERATOR_CONTEXTOBJECT, contextObject);
			}
			return contextObject;
		}

		public static FormgeneratorContextObject getFormgeneratorContextObject(HttpServletRequest request) {
			return (FormgeneratorContextObject) request.getAttribute(ATTRIBUTE_FORMGENERATOR_CONTEXTOBJECT);
		}

		public FormgeneratorContextObject create(VelocityContext pageContext, CmsObject cms) {
			return null;
		}
	}	
	
	/**
	 * Both maps are set by processRequest and wrapped unmodifiable; they stay null until the first
	 * call.
	 */
	private Map<String, String[]> parameterValues;
	private Map<String, FileItem> parameterFileItem;
	
	private String actionParam;
	private String forward;
	private SubmitResult submitResult;
	
	public FormgeneratorContextObject(VelocityContext pageContext, HttpServletRequest request, HttpServletResponse response) {
		super(pageContext, request, response);		
	}
	
	public String getHelp() {
		StringBuilder sb = new StringBuilder();
		sb.append("#########################################\n");
		sb.append("The default context name should be 'formgenerator':\n");
		sb.append("${formgenerator.help} => This helptext.\n");
		sb.append("${formgenerator.processRequest(Map xmlContent)} => Process the current RequestParams depending on the given XmlContent Formular Configuration.\n");
		sb.append("${formgenerator.actionParam} => Name of the Request Parameter which is always set if the Form is submited. Default value is 'dispatchAction' but can be overwritten. Example usage: <input type=\"hidden\" name=\"${formgenerator.actionParam}\" value=\"submit\" />.\n");
    sb.append("${formgenerator.forwardSuccess} => Returns boolean TRUE if the Form was submited successful.\n");
    sb.append("${formgenerator.forwardInput} => Returns boolean TRUE if it is the initial call of this Formular Page (${formgenerator.submitField} from the Request Parameter is empty).\n");
    sb.append("${formgenerator.forwardValidationError} => Returns boolean TRUE if the Form was submited, but there where validation Errors. The user should correct his inputs.\n");
    sb.append("${formgenerator.forwardError} => Returns boolean TRUE if the Form was submited, but there where unresolvable Errors like 'Emailserver not available'. The user should try it later.\n");
		sb.append("${formgenerator.close} => Removes the formgenerator from the Request-Scope.\n");
		sb.append("#########################################\n");
		return sb.toString();
	}
	
	
	//##################################
	//# Getter/Setter
	//##################################
	public String getActionParam() {
		return actionParam;
	}
	
	public boolean isForwardSuccess() {
		return FORWARD_SUCCESS.equals(this.forward);
	}

	public boolean isForwardInput() {
		return FORWARD_INPUT.equals(this.forward);
	}

	public boolean isForwardValidationError() {
		return FORWARD_VALIDATION_ERROR.equals(this.forward);
	}

	public boolean isForwardError() {
		return FORWARD_ERROR.equals(this.forward);
	}

	public SubmitResult getResult() {
    return submitResult;
  }
	
	public Map<String, String[]> getParameterValues() {
		return parameterValues;
	}
	
	public Map<String, FileItem> getParameterFileItem() {
		return parameterFileItem;
	}
	
	public String getClose() {
		// After removal, the next Factory.create on this request builds a new instance. The empty
		// string return makes the call render nothing in the template.
		this.getRequest().removeAttribute(ATTRIBUTE_FORMGENERATOR_CONTEXTOBJECT);
		return "";
	}
	
	//##################################
	//# Functional Methods
	//##################################
	public void processRequest(Map<String, Object> xmlContent) {
		// Resets state from any earlier call on the same instance, so an exception below leaves
		// forward at input with no result.
		init();	
		
		FormGeneratorHelper formGeneratorHelper = new FormGeneratorHelper(this.getRequest(), xmlContent);
		// Throws IllegalArgumentException when the content holds no form configuration.
		NestedContentMap formConfig = formGeneratorHelper.getFormConfig();
		List<NestedContentMap> inputFields = formGeneratorHelper.getInputFields();
		
		FormConfigHandler formConfigHandler = (FormConfigHandler)formConfig.getXmlContentDefinition().getContentHandler();
		this.actionParam = formConfigHandler.getActionParam(formConfig);
		
		// When items are returned, parameters are decoded from them with the request context
		// encoding; otherwise the plain request parameters are copied.
		List<FileItem> fileItems = readMultipartFileItems();
		parameterFileItem = new HashMap<String, FileItem>();
		if(fileItems != null) {
			parameterValues = readParameterMapFromMultiPart(fileItems);
			for (FileItem fileItem : fileItems) {
				// Only parts carrying a file name count as uploads, and for them the parameter
				// value becomes the file name: field "cv" with file "a.pdf" maps to {"a.pdf"}, and
				// its FileItem is kept under "cv".
				if(StringUtils.isNotEmpty(fileItem.getName())) {
					parameterFileItem.put(fileItem.getFieldName(), fileItem);
					parameterValues.put(fileItem.getFieldName(), new String[]{ fileItem.getName() });
				}
			}
		}
		else {
			parameterValues = readParameterMapFromRequest();
		}
		
		// Wrapped only after the uploads are merged in, since the unmodifiable views reject put.
		parameterValues = Collections.unmodifiableMap(parameterValues);
		parameterFileItem = Collections.unmodifiableMap(parameterFileItem);
		
		// A missing or empty value for the action parameter means the page is shown for the first
		// time; any value at all counts as a submit.
		if(ArrayUtils.isEmpty(parameterValues.get(this.actionParam))) {
	    // Case 1: Form is displayed at the very first time
	    this.submitResult = this.processInputFields(inputFields, true);
	    this.forward = FORWARD_INPUT;
	  }
	  else {
	    // Case 2: Form is submited. We have some RequestParams
	    this.submitResult = this.processInputFields(inputFields, false);
	    if(this.submitResult.getValidationErrors().size() > 0) {
	      // Render the VTL again, with the input values and informations about the validation errors
	      this.forward = FORWARD_VALIDATION_ERROR;
	      return;
	    }
	    
	    // Input variables from the RequestParams are ok. Try to process the TransportHandler
	    List<TransportHandler> transportHandlers = formGeneratorHelper.getTransportHandlers(this.submitResult);
	    
	    // Validate Handlers first for better performance
	    for (TransportHandler transportHandler : transportHandlers) {
        // Every handler is validated before any sends, so a failed check recorded in submitResult
        // stops all sending.
        transportHandler.validate();
      }
	    
	    if(this.submitResult.getErrors().size() > 0) {
        // Render the VTL again, with the input values and informations about the system errors
        this.forward = FORWARD_ERROR;
        return;
      }
	    else if(this.submitResult.getValidationErrors().size() > 0) {
	      // Render the VTL again, with the input values and informations about the validation errors
        this.forward = FORWARD_VALIDATION_ERROR;
        return;
	    }
	    
      // A sending error does not stop the loop, so handlers after a failing one still send; any
      // error then yields the error forward even if others succeeded.
      this.processTransportHandlers(transportHandlers);
	    if(this.submitResult.getErrors().size() > 0) {
        // Render the VTL again, with the input values and informations about the system errors
        this.forward = FORWARD_ERROR;
        return;
      }
	    this.forward = FORWARD_SUCCESS;
	  }
	}
	
	private Map<String, String[]> readParameterMapFromMultiPart(List<FileItem> fileItems) {
  	return CmsRequestUtil.readParameterMapFromMultiPart(this.getCmsObject().getRequestContext().getEncoding(), fileItems);
  }
	
	private Map<String, String[]> readParameterMapFromRequest() {
		// Copied into a HashMap so processRequest can wrap the result the same way as the
		// multipart map.
		return new HashMap<String, String[]>(this.getRequest().getParameterMap());
	}
	
	private List<FileItem> readMultipartFileItems() {
		return CmsRequestUtil.readMultipartFileItems(this.getRequest());
  }
	
	private void init() {
		this.actionParam = null;
	  this.forward = FORWARD_INPUT;
	  this.submitResult = null;
	}
	
	private void processTransportHandlers(List<TransportHandler> transportHandlers) {
    for (TransportHandler transportHandler : transportHandlers) {
      // Declared outside the try so the message can name the handler; it stays null if getKey
      // itself throws.
      String key = null;
      try {
        key = transportHandler.getKey();
        transportHandler.sendData();
      }
      catch(Exception e) {
        // The message gets two arguments, the handler key and the exception message, and it is
        // both logged and added to submitResult.
        String message = this.getMessage(this.getCmsObject().getRequestContext().getLocale(), Messages.ERR_TRANSPORT_SENDDATA_2, key, e.getMessage());
        LOG.warn(message, e);
        SystemError systemError = new SystemError(message, e);
        this.submitResult.addError(systemError);
      }
    }
  }
	
	private SubmitResult processInputFields(List<NestedContentMap> inputFields, boolean initial) {
	  List<SubmitResultField> submitResultFields = new ArrayList<SubmitResultField>();
    for (NestedContentMap inputFieldMap : inputFields) {      
      InputFieldHandler inputFieldHandler = (InputFieldHandler) inputFieldMap.getXmlContentDefinition().getContentHandler();
      submitResultFields.add(createSubmitResultField(inputFieldMap, inputFieldHandler, initial));
    }
    
    // SubmitResult rejects an empty list, so a form without input fields throws
    // IllegalArgumentException here.
    SubmitResult result = new SubmitResult(submitResultFields);
    if(!initial) {
      // Validation runs only on submit and reads the request directly; errors are keyed by field
      // key, so a second error for the same key replaces the first.
      for (NestedContentMap inputFieldMap : inputFields) {      
        InputFieldHandler inputFieldHandler = (InputFieldHandler) inputFieldMap.getXmlContentDefinition().getContentHandler();
        ValidationError error = inputFieldHandler.validateRequestParam(this.getRequest(), inputFieldMap);
        if(error != null) {
          result.addValidationError(error);
        }
      }
    }
    return result;
  }
	
	private SubmitResultField createSubmitResultField(NestedContentMap inputFieldMap, InputFieldHandler inputFieldHandler, boolean initial) {
    SubmitResultField submitResultField = new SubmitResultField();
    submitResultField.setKey(inputFieldHandler.getKey(inputFieldMap));
    // On first display the field shows its default value, on submit the value taken from the
    // request.
    if(initial) {
      submitResultField.setValue(inputFieldHandler.getDefaultValue(this.getRequest(), inputFieldMap));
    }
    else {
      submitResultField.setValue(inputFieldHandler.getValue(this.getRequest(), inputFieldMap));
    }
    submitResultField.setTypeName(inputFieldHandler.getTypeName());
    submitResultField.setLabel(inputFieldHandler.getLabel(inputFieldMap));
    submitResultField.setHidden(inputFieldHandler.isHidden(inputFieldMap));
    submitResultField.setMandatory(inputFieldHandler.isMandatory(inputFieldMap));
    return submitResultField;
  }
	
	/**
   * Returns the localized message for the given key and locale.<p>
   * 
   * @param locale the locale
   * @param messageKey the message key
   * @param args possibly params for the message place holders
   *
   * @return the localized message for the given key and locale
   */
  protected String getMessage(Locale locale, String messageKey, Object... args) {
  	// Looks the key up in this module's Messages bundle for the locale and fills its placeholders
  	// from args.
  	return Messages.get().getBundle(locale).key(messageKey, args);
  }
}
