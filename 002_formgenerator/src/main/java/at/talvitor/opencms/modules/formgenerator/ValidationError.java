package at.talvitor.opencms.modules.formgenerator;

/**
 * A field's validation failure: the key of the field and the message to show.
 */
public class ValidationError {

	private final String fieldKey;
	private final String message;

	public ValidationError(String fieldKey, String message) {
		this.fieldKey = fieldKey;
		this.message = message;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getMessage() {
		return message;
	}
}
