package at.talvitor.opencms.testing.servlet.stub;

public class SessionStub extends AttributesStub {
    /**
     * In seconds, as the servlet API defines it, so 600 is ten minutes.
     */
    private static final int MAX_INACTIVE_INTERVAL_DEFAULT = 600;

    public int getMaxInactiveInterval() {
        return MAX_INACTIVE_INTERVAL_DEFAULT;
    }
}
