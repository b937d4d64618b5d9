/*
 * Adapts a request, a response and a Writer to a JSP PageContext so that JSP tag helpers can run
 * outside a JSP and write into that Writer. The constructor wraps the Writer in an unbuffered
 * JspWriter whose print and println calls pass straight through to it. Attribute calls dispatch on
 * the scope constant. Page scope is kept in a private map, request scope in the request, session
 * scope in request.getSession(), and any other scope in the session's servlet context. The
 * servlet, config, page, exception and EL parts return null, and initialize does nothing, so an
 * instance is usable only as the constructor builds it.
 */
package at.talvitor.opencms.modules.velocity.contextobjects.directedit;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * A JSP page context over a request, a response and a Writer, so that the host's JSP tag helpers
 * (e.g. the direct edit ones of CmsJspTagEditable) run for a Velocity template and write their
 * output into that Writer. Page scope attributes live in this object, the other scopes in the
 * request, its session and the session's servlet context.
 */
public class PageContextAdapter extends PageContext {

    /**
     * Kept as an HttpServletRequest because session and servlet-context access go through its
     * getSession().
     */
    private final HttpServletRequest request;
    private final ServletResponse response;
    private final JspWriter out;
    /**
     * Holds page scope; release empties it, and setAttribute never stores a null value in it.
     */
    private final Map<String, Object> pageAttributes = new HashMap<String, Object>();

    public PageContextAdapter(HttpServletRequest request, ServletResponse response, final Writer writer) {
        this.request = request;
        this.response = response;
        // With NO_BUFFER and autoFlush false, every write goes directly to the Writer and nothing
        // is held back.
        this.out = new JspWriter(JspWriter.NO_BUFFER, false) {
            public void write(char[] cbuf, int off, int len) throws IOException {
                writer.write(cbuf, off, len);
            }
            public void newLine() throws IOException {
                writer.write('\n');
            }
            public void print(boolean b) throws IOException {
                writer.write(String.valueOf(b));
            }
            public void print(char c) throws IOException {
                writer.write(c);
            }
            public void print(int i) throws IOException {
                writer.write(String.valueOf(i));
            }
            public void print(long l) throws IOException {
                writer.write(String.valueOf(l));
            }
            public void print(float f) throws IOException {
                writer.write(String.valueOf(f));
            }
            public void print(double d) throws IOException {
                writer.write(String.valueOf(d));
            }
            public void print(char[] s) throws IOException {
                writer.write(s);
            }
            public void print(String s) throws IOException {
                // For a null String, String.valueOf resolves to its Object overload and gives
                // "null", which is what gets written.
                writer.write(String.valueOf(s));
            }
            public void print(Object obj) throws IOException {
                writer.write(String.valueOf(obj));
            }
            public void println() throws IOException {
                newLine();
            }
            public void println(boolean x) throws IOException {
                print(x);
                newLine();
            }
            public void println(char x) throws IOException {
                print(x);
                newLine();
            }
            public void println(int x) throws IOException {
                print(x);
                newLine();
            }
            public void println(long x) throws IOException {
                print(x);
                newLine();
            }
            public void println(float x) throws IOException {
                print(x);
                newLine();
            }
            public void println(double x) throws IOException {
                print(x);
                newLine();
            }
            public void println(char[] x) throws IOException {
                print(x);
                newLine();
            }
            public void println(String x) throws IOException {
                print(x);
                newLine();
            }
            public void println(Object x) throws IOException {
                print(x);
                newLine();
            }
            public void clear() throws IOException {
                // Nothing is buffered, so there is nothing to discard. clear reports that with an
                // IOException, while clearBuffer silently does nothing.
                throw new IOException("not buffered");
            }
            public void clearBuffer() {
                // not buffered
            }
            public void flush() throws IOException {
                writer.flush();
            }
            public void close() throws IOException {
                writer.close();
            }
            public int getRemaining() {
                return 0;
            }
        };
    }

    /**
     * All of the arguments are ignored; the request, response and writer come from the
     * constructor.
     */
    public void initialize(Servlet servlet, ServletRequest servletRequest, ServletResponse servletResponse, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
        // built by the constructor
    }

    public void release() {
        pageAttributes.clear();
    }

    public HttpSession getSession() {
        // request.getSession() creates a session when none exists, so any session-scope or
        // servlet-context access can create one.
        return request.getSession();
    }

    public Object getPage() {
        return null;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Exception getException() {
        return null;
    }

    public ServletConfig getServletConfig() {
        return null;
    }

    public ServletContext getServletContext() {
        // The context is reached through the session, so asking for it also needs or creates a
        // session.
        return getSession().getServletContext();
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException {
        request.getRequestDispatcher(relativeUrlPath).forward(request, response);
    }

    public void include(String relativeUrlPath) throws ServletException, IOException {
        // One-argument include flushes out before dispatching.
        include(relativeUrlPath, true);
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        if (flush) {
            out.flush();
        }
        request.getRequestDispatcher(relativeUrlPath).include(request, response);
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        throw new ServletException(e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException {
        throw new ServletException(t);
    }

    public void setAttribute(String name, Object value) {
        // The two-argument form stores in page scope.
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope) {
        // A null value removes the name from the given scope instead of storing null.
        if (value == null) {
            removeAttribute(name, scope);
        } else if (scope == PAGE_SCOPE) {
            pageAttributes.put(name, value);
        } else if (scope == REQUEST_SCOPE) {
            request.setAttribute(name, value);
        } else if (scope == SESSION_SCOPE) {
            getSession().setAttribute(name, value);
        } else {
            // Every scope value other than page, request and session goes to the servlet context,
            // including APPLICATION_SCOPE and unknown numbers.
            getServletContext().setAttribute(name, value);
        }
    }

    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    public Object getAttribute(String name, int scope) {
        if (scope == PAGE_SCOPE) {
            return pageAttributes.get(name);
        } else if (scope == REQUEST_SCOPE) {
            return request.getAttribute(name);
        } else if (scope == SESSION_SCOPE) {
            return getSession().getAttribute(name);
        }
        return getServletContext().getAttribute(name);
    }

    public Object findAttribute(String name) {
        int scope = getAttributesScope(name);
        // Only page, request and session are searched, so a name held only in application scope
        // yields null here.
        return scope == 0 ? null : getAttribute(name, scope);
    }

    /**
     * Removes the name from page and request scope only; the session and servlet context keep it.
     */
    public void removeAttribute(String name) {
        pageAttributes.remove(name);
        request.removeAttribute(name);
    }

    public void removeAttribute(String name, int scope) {
        if (scope == PAGE_SCOPE) {
            pageAttributes.remove(name);
        } else if (scope == REQUEST_SCOPE) {
            request.removeAttribute(name);
        } else if (scope == SESSION_SCOPE) {
            getSession().removeAttribute(name);
        } else {
            getServletContext().removeAttribute(name);
        }
    }

    /**
     * Looks in the page, the request and the session scope; 0 when none holds the name.
     */
    public int getAttributesScope(String name) {
        // Page scope is tested with containsKey and the other scopes for a non-null value; both
        // give the same answer because the page map never holds null.
        if (pageAttributes.containsKey(name)) {
            return PAGE_SCOPE;
        } else if (request.getAttribute(name) != null) {
            return REQUEST_SCOPE;
        } else if (getSession().getAttribute(name) != null) {
            return SESSION_SCOPE;
        }
        // 0 is none of the scope constants, so it signals that no searched scope holds the name.
        return 0;
    }

    /**
     * Request and session enumerations come back untyped from the servlet API, hence the unchecked
     * conversion.
     */
    @SuppressWarnings("unchecked")
    public Enumeration<String> getAttributeNamesInScope(int scope) {
        if (scope == PAGE_SCOPE) {
            return Collections.enumeration(pageAttributes.keySet());
        } else if (scope == REQUEST_SCOPE) {
            return request.getAttributeNames();
        } else if (scope == SESSION_SCOPE) {
            return getSession().getAttributeNames();
        }
        return getServletContext().getAttributeNames();
    }

    public JspWriter getOut() {
        return out;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        // No EL evaluator or variable resolver is provided, so callers that need EL cannot use
        // this context.
        return null;
    }

    public VariableResolver getVariableResolver() {
        return null;
    }
}
