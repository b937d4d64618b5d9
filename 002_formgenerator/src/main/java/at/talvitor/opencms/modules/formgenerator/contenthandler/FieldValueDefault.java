/*
 * Wraps one string as a field value whose key, text and toString are all that same string, so a
 * stored value and its shown text never differ.
 */
package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.formgenerator.FieldValueInterface;

/**
 * A plain field value: key and text are the same string.
 */
public class FieldValueDefault implements FieldValueInterface {

    /**
     * A shared empty value; value is final and there is no setter, so one instance can serve every
     * field that has no input.
     */
    public static final FieldValueDefault EMPTY = new FieldValueDefault("");

    private final String value;

    public FieldValueDefault(String value) {
        this.value = value;
    }

    @Override
    public String getKey() {
        return value;
    }

    @Override
    public String getText() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
