package at.talvitor.opencms.testing.servlet;

import at.talvitor.opencms.testing.servlet.stub.ResponseStub;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.opencms.flex.TestCmsFlexResponse;

/**
 * Helps to create response mocks for testing purposes.
 */
public final class ServletResponseFactory {

    private ServletResponseFactory() {
        // Hide default constructor
    }

    /**
     * Builder class to create {@link HttpServletResponse}s
     */
    public static class Builder {

        /**
         * Stays null until it is set, and build then substitutes a fresh in-memory buffer.
         */
        private OutputStream outputstream;

        /**
         * Helper for chained building of the mock.
         */
        public Builder setOutputstream(OutputStream newOutputstream) {
            this.outputstream = newOutputstream;
            return this;
        }

        /**
         * Create the new response mock.
         */
        public HttpServletResponse build() {
            if (outputstream == null) {
                // Without a caller-supplied stream, output collects in this buffer, which can be
                // reached through MockServletOutputStream.getOriginalOutputStream.
                outputstream = new ByteArrayOutputStream();
            }

            // The stub wraps the stream once, so getOutputStream and getWriter of one response
            // write to the same target.
            ResponseStub responseStub = new ResponseStub(outputstream);
            return FactoryUtils.createProxy(HttpServletResponse.class, new TestCmsFlexResponse.RecordingMock(responseStub));
        }

    }

    /**
     * Convenience method to create a new response mock.
     */
    public static HttpServletResponse createResponse() {
        return new Builder().build();
    }

    /**
     * Convenience method to create a new response mock with the given OutputStream.
     */
    public static HttpServletResponse createResponse(OutputStream outputstream) {
        // Passing null here behaves like createResponse().
        return new Builder().setOutputstream(outputstream).build();
    }
}
