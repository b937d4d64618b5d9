package at.talvitor.opencms.modules.velocity.contextobjects;

import at.talvitor.opencms.modules.velocity.ContextObject;
import at.talvitor.opencms.modules.velocity.ContextObjectFactory;
import at.talvitor.opencms.modules.velocity.contextobjects.servlet.ServletObjects;
import at.talvitor.opencms.modules.velocity.contextobjects.servlet.VelocityPageContext;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;

/**
 * <p>Velocity Context Object: Default Servlet Objects (similar to the JSTL default objects).</p>
 * <ul><li>${servlet.help} => This helptext</li>
 * <li>${servlet.pageContext} => The Velocity PageContext object. Provides an API to access various objects including:
 * 'servletContext', Http-'request', Http-'session'.<br/>
 * Example: ${servlet.pageContext.request.requestURI}.</li>
 * <li>${servlet.pageScope} => a java.util.Map that maps Velocity-page-scoped attribute names to their values.</li>
 * <li>${servlet.requestScope} => a java.util.Map that maps request-scoped attribute names to their values.</li>
 * <li>${servlet.sessionScope} => a java.util.Map that maps session-scoped attribute names to their values.</li>
 * <li>${servlet.applicationScope} => a java.util.Map that maps application-scoped attribute names to their values.</li>
 * <li>${servlet.param} => a java.util.Map that maps parameter names to a single String parameter
 * value (obtained by calling ServletRequest.getParameter(String name)).</li>
 * <li>${servlet.paramValues} => a java.util.Map that maps parameter names to a String[] of
 * all values for that parameter (obtained by calling ServletRequest.getParameterValues(String name)).</li>
 * <li>${servlet.header} => a java.util.Map that maps header names to a single String header
 * value (obtained by calling HttpServletRequest.getHeader(String name)).</li>
 * <li>${servlet.headerValues} => a java.util.Map that maps header names to a String[]
 * of all values for that header.</li>
 * <li>${servlet.cookie} => a java.util.Map that maps cookie names to a single Cookie
 * object. Cookies are retrieved according to the semantics of HttpServletRequest.getCookies().
 * If the same name is shared by multiple cookies, an implementation must use the FIRST one encountered
 * in the array of Cookie objects returned by the getCookies() method. However, users of the cookie implicit object
 * must be aware that the ordering of cookies is currently unspecified in the servlet specification.</li>
 * <li>${servlet.initParam} => a java.util.Map that maps context initialization parameter
 * names to their String parameter value (obtained by calling ServletContext.getInitParameter(String name)).</li>
 * </ul>
 */
public class ServletContextObject implements ContextObject {
    /**
     * Factory.
     */
    public static class Factory implements ContextObjectFactory {
        /**
         * Create object.
         * 
         * @return Object
         */
        @Override
        public ServletContextObject create(final VelocityContext pageContext,
                final HttpServletRequest request, final HttpServletResponse response) {
            // A new object is made on every call, unlike the request-cached direct edit object, so
            // nothing is shared between merges.
            return new ServletContextObject(pageContext, request, response);
        }

        /**
         * Create object.
         * 
         * @return Object
         */
        @Override
        public ServletContextObject create(final VelocityContext pageContext,
                final CmsObject cms) {
            // These servlet objects need a request, so none is made from a CmsObject alone.
            return null;
        }
    }

    /**
     * Wraps the Velocity context and the request; the response is not kept.
     */
    private final VelocityPageContext pageContext;

    /**
     * Constructor.
     * 
     * @param velocityContext The context
     * @param request The request
     * @param response The response
     */
    protected ServletContextObject(final VelocityContext velocityContext, final HttpServletRequest request,
            final HttpServletResponse response) {
        pageContext = new VelocityPageContext(velocityContext, request);
    }

    @Override
    public String getHelp() {
        // The help text repeats the class comment. Both must list the same names as the getters
        // below, since Velocity resolves ${servlet.pageScope} to getPageScope, and so on.
        final StringBuilder sb = new StringBuilder();
        sb.append("#########################################\n");
        sb.append("The default context name should be 'servlet':\n");
        sb.append("${servlet.help} => This helptext.\n");
        sb.append("${servlet.pageContext} => The Velocity PageContext object. Provides an API to access various objects including: "
                + "'servletContext', Http-'request', Http-'session'. "
                + "Example: ${servlet.pageContext.request.requestURI}\n");
        sb.append("${servlet.pageScope} => a java.util.Map that maps Velocity-page-scoped attribute names to their values.\n");
        sb.append("${servlet.requestScope} => a java.util.Map that maps request-scoped attribute names to their values.\n");
        sb.append("${servlet.sessionScope} => a java.util.Map that maps session-scoped attribute names to their values.\n");
        sb.append("${servlet.applicationScope} => a java.util.Map that maps application-scoped attribute names to their values.\n");
        sb.append("${servlet.param} => a java.util.Map that maps parameter names to a single String parameter "
                + "value (obtained by calling ServletRequest.getParameter(String name)).\n");
        sb.append("${servlet.paramValues} => a java.util.Map that maps parameter names to a String[] of "
                + "all values for that parameter (obtained by calling ServletRequest.getParameterValues(String name)).\n");
        sb.append("${servlet.header} => a java.util.Map that maps header names to a single String header "
                + "value (obtained by calling HttpServletRequest.getHeader(String name)).\n");
        sb.append("${servlet.headerValues} => a java.util.Map that maps header names to a String[] "
                + "of all values for that header.\n");
        sb.append("${servlet.cookie} => a java.util.Map that maps cookie names to a single Cookie "
                + "object. Cookies are retrieved according to the semantics of HttpServletRequest.getCookies(). "
                + "If the same name is shared by multiple cookies, an implementation must use the FIRST one encountered "
                + "in the array of Cookie objects returned by the getCookies() method. However, users of the cookie implicit object "
                + "must be aware that the ordering of cookies is currently unspecified in the servlet specification.\n");
        sb.append("${servlet.initParam} => a java.util.Map that maps context initialization parameter "
                + "names to their String parameter value (obtained by calling ServletContext.getInitParameter(String name)).\n");
        sb.append("#########################################\n");

        return sb.toString();
    }

    public VelocityPageContext getPageContext() {
        return pageContext;
    }

    /**
     * Each map is fetched through ServletObjects for this page context on every access. Renaming a
     * getter renames the template property.
     */
    public Map<String, Object> getPageScope() {
        return ServletObjects.getServletObjects(pageContext).getPageScopeMap();
    }

    public Map<String, Object> getRequestScope() {
        return ServletObjects.getServletObjects(pageContext).getRequestScopeMap();
    }

    public Map<String, Object> getSessionScope() {
        return ServletObjects.getServletObjects(pageContext).getSessionScopeMap();
    }

    public Map<String, Object> getApplicationScope() {
        return ServletObjects.getServletObjects(pageContext).getApplicationScopeMap();
    }

    /**
     * Singular and plural names differ in value type. param and header give one String per name
     * and are backed by getParamMap and getHeaderMap. paramValues and headerValues give String
     * arrays and are backed by getParamsMap and getHeadersMap. Swapping the backing calls changes
     * what templates receive.
     */
    public Map<String, String> getParam() {
        return ServletObjects.getServletObjects(pageContext).getParamMap();
    }

    public Map<String, String[]> getParamValues() {
        return ServletObjects.getServletObjects(pageContext).getParamsMap();
    }

    public Map<String, String> getHeader() {
        return ServletObjects.getServletObjects(pageContext).getHeaderMap();
    }

    public Map<String, String[]> getHeaderValues() {
        return ServletObjects.getServletObjects(pageContext).getHeadersMap();
    }

    public Map<String, String> getInitParam() {
        return ServletObjects.getServletObjects(pageContext).getInitParamMap();
    }

    public Map<String, Cookie> getCookie() {
        return ServletObjects.getServletObjects(pageContext).getCookieMap();
    }

}
