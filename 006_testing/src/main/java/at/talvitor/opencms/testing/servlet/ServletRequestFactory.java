package at.talvitor.opencms.testing.servlet;

import at.talvitor.opencms.testing.servlet.stub.RequestStub;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.opencms.flex.TestCmsFlexResponse;

/**
 * Helps to create request mocks for testing purposes.
 * 
 * This implementation uses only one request stub per mock, so the call to the getPathInfo method always gets the same
 * path info.
 */
public final class ServletRequestFactory {

    private ServletRequestFactory() {
        // Hide default constructor
    }

    /**
     * Builder class to create request mocks.
     */
    public static class Builder {
        private String mPathInfo;
        private HttpSession mSession;
        private Map<String, String[]> mParams;
        /**
         * Headers start as an empty map because addHeader may run before build, while params and
         * session get their defaults only in build.
         */
        private Map<String, String[]> mHeaders = new HashMap<String, String[]>();

        /**
         * Set the resource path that the request has to return.
         */
        public Builder setPathInfo(String pathInfo) {
            this.mPathInfo = pathInfo;
            return this;
        }

        /**
         * Set the request's session.
         */
        public Builder setSession(HttpSession session) {
            this.mSession = session;
            return this;
        }

        /**
         * Set the request's parameters.
         */
        public Builder setParams(Map<String, String[]> params) {
            this.mParams = params;
            return this;
        }

        /**
         * Add a request header.
         */
        public Builder addHeader(String key, String value) {
            // Keys are lower-cased with a fixed locale, matching the lookups in RequestStub, so
            // header names match regardless of case and of the default locale.
            key = key.toLowerCase(Locale.ENGLISH);
            String[] values = mHeaders.get(key);

            // ArrayUtils.add accepts a null array, so the first value yields a one-element array
            // and repeated keys append further values.
            values = (String[]) ArrayUtils.add(values, value);
            mHeaders.put(key, values);
            return this;
        }

        /**
         * Create the request mock.
         */
        public HttpServletRequest build() {
            if (mPathInfo == null) {
                // These defaults let build work with no setters: an empty path, a new session mock
                // and an empty parameter map.
                mPathInfo = "";
            }

            if (mSession == null) {
                mSession = ServletSessionFactory.createSession();
            }

            if (mParams == null) {
                mParams = new HashMap<String, String[]>();
            }

            // The stub keeps the builder's map objects, so a later addHeader on the same builder
            // also changes an already built request.
            RequestStub requestStub = new RequestStub(mPathInfo, mSession, mParams, mHeaders);
            return FactoryUtils.createProxy(HttpServletRequest.class, new TestCmsFlexResponse.RecordingMock(requestStub));
        }
    }
}
