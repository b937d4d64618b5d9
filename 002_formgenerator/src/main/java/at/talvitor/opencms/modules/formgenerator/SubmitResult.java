/*
 * Collects the outcome of one form submit: the field values, validation errors keyed by field key,
 * and system errors in arrival order. Input processing creates it with the fields, and validation
 * and transport handling add errors to it afterwards. Callers read the errors through unmodifiable
 * views.
 */
package at.talvitor.opencms.modules.formgenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SubmitResult {
	private final List<SubmitResultField> fields;
	private final Map<String, ValidationError> validationErrors;
	private final List<SystemError> systemErrors;
	
	public SubmitResult(List<SubmitResultField> fields) {
		// Null or empty lists are rejected; the given list is stored as is, not copied.
		if(CollectionUtils.isEmpty(fields)) {
			throw new IllegalArgumentException("The List of Fields cannot be empty.");
		}
		this.fields = fields;
		this.validationErrors = new HashMap<String, ValidationError>();
		this.systemErrors = new ArrayList<SystemError>();
	}
	
	public List<SubmitResultField> getFields() {
    return this.fields;
  }
	
	public SubmitResultField getFieldByKey(String key) {
	  if(key == null) {
	    return null;
	  }
	  
	  // Returns the first field with an equal key, or null when none matches.
	  for (SubmitResultField submitResultField : this.fields) {
      if(key.equals(submitResultField.getKey())) {
        return submitResultField;
      }
    }
    return null;
	}
	
	public Map<String, ValidationError> getValidationErrors() {
		return Collections.unmodifiableMap(this.validationErrors);
	}
	
	public void addValidationError(ValidationError validationError) {
		if(StringUtils.isEmpty(validationError.getFieldKey())) {
			throw new IllegalArgumentException("The field key of the Validation error is empty");
		}
		// A later error for the same field key replaces the earlier one.
		this.validationErrors.put(validationError.getFieldKey(), validationError);
	}
		
	public List<SystemError> getErrors() {
		return Collections.unmodifiableList(this.systemErrors);
	}
	
	public void addError(SystemError systemError) {
		this.systemErrors.add(systemError);
	}
}
