package at.talvitor.opencms.testing.servlet.stub;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The attribute store shared by the request and session stubs.
 */
public class AttributesStub {
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Setting null removes the attribute, as the servlet API defines it.
     */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }
}
