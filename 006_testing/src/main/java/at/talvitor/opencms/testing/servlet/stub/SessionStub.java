/*
 * Session stub giving each instance a random UUID as its id and a constant max inactive interval
 * of 600.
 */
package at.talvitor.opencms.testing.servlet.stub;

public class SessionStub extends AttributesStub {
    private static final int MAX_INACTIVE_INTERVAL_DEFAULT = 600;

    /**
     * Each session has its own id.
     */
    private final String id = java.util.UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    public int getMaxInactiveInterval() {
        return MAX_INACTIVE_INTERVAL_DEFAULT;
    }
}
