/*
 * Combines several selected option values into one field value. Keys are collected once in the
 * constructor, in the order of the values, for the containsKey check and for getKey. Texts are
 * rebuilt on every getText call.
 */
package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.formgenerator.FieldValueInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FieldValueMultiSelect implements FieldValueInterface {

    /**
     * Shared value for no selection, built on the raw empty list.
     */
    public final static FieldValueMultiSelect EMPTY = new FieldValueMultiSelect(Collections.EMPTY_LIST);

    private final List<FieldValueDefault> values;
    private final List<String> keys;

    public FieldValueMultiSelect(List<FieldValueDefault> values) {
        this.values = values;
        keys = new ArrayList<String>();
        for (FieldValueDefault value : values) {
            keys.add(value.getKey());
        }
    }

    /**
     * @param key the key to check
     * @return if the fieldValue contains the value/key
     */
    public boolean containsKey(String key) {
        return keys.contains(key);
    }

    @Override
    public String getKey() {
        // Keys are joined without escaping, e.g. "a" and "b" give "a,b", and a key containing a
        // comma cannot be told apart.
        return StringUtils.join(keys, ",");
    }

    @Override
    public String getText() {
        List<String> texts = new ArrayList<String>();
        for (FieldValueDefault value : values) {
            texts.add(value.getText());
        }
        return StringUtils.join(texts, ",");
    }

    @Override
    public String toString() {
        // With no values, "" is returned instead of the joined text.
        if (CollectionUtils.isEmpty(values)) {
            return "";
        }
        return getText();
    }

}
