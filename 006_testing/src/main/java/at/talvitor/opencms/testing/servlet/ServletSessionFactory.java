package at.talvitor.opencms.testing.servlet;

import at.talvitor.opencms.testing.servlet.stub.SessionStub;

import javax.servlet.http.HttpSession;

import org.opencms.flex.TestCmsFlexResponse;

/**
 * Helps to create session mocks for testing purposes.
 */
public final class ServletSessionFactory {
    private ServletSessionFactory() {
        // Hide default constructor
    }

    /**
     * Creates a {@link HttpSession} mock.
     */
    public static HttpSession createSession() {
        // Every call wraps a new SessionStub, so no state is shared between the sessions it
        // returns.
        return FactoryUtils.createProxy(HttpSession.class, new TestCmsFlexResponse.RecordingMock(new SessionStub()));
    }
}
