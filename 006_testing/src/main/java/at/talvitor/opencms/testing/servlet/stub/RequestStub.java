/*
 * Backs the request proxy built by ServletRequestFactory. It returns the path info, session,
 * parameters and headers given to its constructor, and fixed values for protocol, scheme, host,
 * ports and method.
 */
package at.talvitor.opencms.testing.servlet.stub;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;

/**
 * The stub implementation for the request mocks.
 */
public class RequestStub extends AttributesStub {

    private static final int SERVERPORT_DEFAULT_8080 = 8080;

    private HttpSession session;
    private Map<String, String[]> params;
    private Map<String, String[]> headers;
    private String pathInfo;

    /**
     * Creates the request stub. The given values are returned unchanged by every call on this stub.
     */
    public RequestStub(String pathInfo, HttpSession session, Map<String, String[]> params, Map<String, String[]> headers) {
        this.pathInfo = pathInfo;
        this.session = session;
        this.params = params;
        this.headers = headers;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    /**
     * The create flag is ignored and the same session comes back either way.
     */
    public HttpSession getSession(boolean create) {
        return session;
    }

    public HttpSession getSession() {
        return session;
    }

    /**
     * Returns only the first value, or null when the name is absent or maps to an empty array; for
     * example, a parameter "a" with the values "1" and "2" gives "1".
     */
    public String getParameter(String name) {
        String[] param = params.get(name);
        if (param != null && param.length > 0) {
            return param[0];
        }
        return null;
    }

    public Map<String, String[]> getParameterMap() {
        return params;
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params.keySet());
    }

    public String[] getParameterValues(String name) {
        return params.get(name);
    }

    /**
     * The name is lower-cased with the English locale, the same way
     * ServletRequestFactory.Builder.addHeader stores keys, so "Content-Type" and "content-type"
     * find the same entry. A missing key or an empty array gives null.
     */
    public String getHeader(String name) {
        String[] header = headers.get(name.toLowerCase(Locale.ENGLISH));
        if (ArrayUtils.isEmpty(header)) {
            return null;
        }
        return header[0];
    }

    /**
     * A missing header gives an empty enumeration rather than null.
     */
    public Enumeration<String> getHeaders(String name) {
        String[] header = headers.get(name.toLowerCase(Locale.ENGLISH));
        if (header == null) {
            return Collections.<String>emptyEnumeration();
        }
        return Collections.enumeration(Arrays.asList(header));
    }

    public Enumeration<String> getHeaderNames() {
        // These names are the stored lower-cased keys, not the spelling the caller used when
        // adding them.
        return Collections.enumeration(headers.keySet());
    }

    public String getProtocol() {
        return "HTTP/1.1";
    }

    public String getScheme() {
        return "http";
    }

    public String getServerName() {
        return "localhost";
    }

    public int getServerPort() {
        return SERVERPORT_DEFAULT_8080;
    }

    public String getMethod() {
        return "POST";
    }

    /**
     * Derived from the scheme, so with the fixed "http" this is always false.
     */
    public boolean isSecure() {
        return getScheme().endsWith("s");
    }

    public int getLocalPort() {
        return SERVERPORT_DEFAULT_8080;
    }

    public int getRemotePort() {
        return 0;
    }

    /**
     * -1 means the content length is not known.
     */
    public int getContentLength() {
        return -1;
    }
}
