/*
 * Holds one form field as templates and transport handlers read it: the key it is looked up by,
 * its current value, the content type's name, the shown label, and the hidden and mandatory flags,
 * all filled through plain setters.
 */
package at.talvitor.opencms.modules.formgenerator;

/**
 * One field of a form run as templates and transport handlers read it.
 */
public class SubmitResultField {

	private String key;
	/**
	 * The value as a FieldValueInterface, for example a FieldValueDefault whose key and text are
	 * the same string.
	 */
	private FieldValueInterface value;
	private String typeName;
	private String label;
	private boolean hidden;
	private boolean mandatory;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public FieldValueInterface getValue() {
		return value;
	}

	public void setValue(FieldValueInterface value) {
		this.value = value;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
}
