/*
 * Defines the contract for input field content handlers, which FormgeneratorContextObject uses to
 * describe each field, read its default or submitted value from the request, and validate it.
 * validateRequestParam returns null for valid input; otherwise it returns an error whose field key
 * must be non-empty for SubmitResult.
 */
package at.talvitor.opencms.modules.formgenerator;

import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;

import javax.servlet.http.HttpServletRequest;

public interface InputFieldHandler {
	public ValidationError validateRequestParam(HttpServletRequest request, NestedContentMap nestedContentMap);	
	public FieldValueInterface getValue(HttpServletRequest request, NestedContentMap nestedContentMap);
	public FieldValueInterface getDefaultValue(HttpServletRequest request, NestedContentMap nestedContentMap);
	public String getKey(NestedContentMap nestedContentMap) throws IllegalArgumentException;
	public String getLabel(NestedContentMap nestedContentMap);
	public boolean isMandatory(NestedContentMap nestedContentMap);
	public boolean isHidden(NestedContentMap nestedContentMap);
	public String getTypeName();
}
