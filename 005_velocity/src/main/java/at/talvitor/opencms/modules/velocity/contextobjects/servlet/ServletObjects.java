package at.talvitor.opencms.modules.velocity.contextobjects.servlet;

import at.talvitor.opencms.modules.velocity.contextobjects.servlet.VelocityPageContext.Scope;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The default servlet objects of a Velocity page (similar to the JSTL implicit objects): read-only
 * maps of the scopes, parameters, headers, init parameters and cookies, taken when they are
 * requested.
 */
public final class ServletObjects {

    private final VelocityPageContext pageContext;

    private ServletObjects(VelocityPageContext pageContext) {
        this.pageContext = pageContext;
    }

    /**
     * Returns the servlet objects of the given page context.
     */
    public static ServletObjects getServletObjects(VelocityPageContext pageContext) {
        return new ServletObjects(pageContext);
    }

    public Map<String, Object> getPageScopeMap() {
        return scopeMap(Scope.PAGE);
    }

    public Map<String, Object> getRequestScopeMap() {
        return scopeMap(Scope.REQUEST);
    }

    public Map<String, Object> getSessionScopeMap() {
        return scopeMap(Scope.SESSION);
    }

    /**
     * Empty when the session has no servlet context.
     */
    public Map<String, Object> getApplicationScopeMap() {
        if (pageContext.getServletContext() == null) {
            return Collections.emptyMap();
        }
        return scopeMap(Scope.APPLICATION);
    }

    /**
     * The first value of each parameter.
     */
    public Map<String, String> getParamMap() {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : getParamsMap().entrySet()) {
            result.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : null);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * All values of each parameter.
     */
    public Map<String, String[]> getParamsMap() {
        Map<String, String[]> result = new HashMap<String, String[]>();
        Enumeration<?> names = pageContext.getRequest().getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            result.put(name, pageContext.getRequest().getParameterValues(name));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The first value of each header.
     */
    public Map<String, String> getHeaderMap() {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : getHeadersMap().entrySet()) {
            result.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : null);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * All values of each header.
     */
    public Map<String, String[]> getHeadersMap() {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        Map<String, String[]> result = new HashMap<String, String[]>();
        Enumeration<?> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            result.put(name, (String[]) Collections.list(request.getHeaders(name)).toArray(new String[0]));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The context initialization parameters; empty when the session has no servlet context.
     */
    public Map<String, String> getInitParamMap() {
        Map<String, String> result = new HashMap<String, String>();
        ServletContext servletContext = pageContext.getServletContext();
        if (servletContext != null) {
            Enumeration<?> names = servletContext.getInitParameterNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                result.put(name, servletContext.getInitParameter(name));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The cookies by name; of several cookies with one name the first one wins.
     */
    public Map<String, Cookie> getCookieMap() {
        Map<String, Cookie> result = new HashMap<String, Cookie>();
        Cookie[] cookies = ((HttpServletRequest) pageContext.getRequest()).getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (!result.containsKey(cookie.getName())) {
                    result.put(cookie.getName(), cookie);
                }
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private Map<String, Object> scopeMap(Scope scope) {
        Map<String, Object> result = new HashMap<String, Object>();
        Enumeration<?> names = pageContext.getAttributeNamesInScope(scope);
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            result.put(name, pageContext.getAttribute(name, scope));
        }
        return Collections.unmodifiableMap(result);
    }
}
