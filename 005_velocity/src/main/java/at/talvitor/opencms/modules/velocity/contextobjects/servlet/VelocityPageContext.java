/*
 * Emulates JSP PageContext attribute access for Velocity templates: callers name an attribute and
 * a Scope, and each Scope constant routes the get, list or set to its own store. PAGE uses the
 * wrapped VelocityContext, REQUEST the servlet request, SESSION the HTTP session, and APPLICATION
 * the servlet context reached through that session. Both fields are set once in the constructor
 * and read directly by the enum constants.
 */
package at.talvitor.opencms.modules.velocity.contextobjects.servlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;

/**
 * This class represents a thin wrapper around VelocityContext to emulate the PageContext for Velocity.
 */
public class VelocityPageContext {
	private HttpServletRequest request;
	private VelocityContext velocityContext;
	
	/**
	 * Each constant implements all three abstract operations, so a new scope needs a constant that
	 * supplies all three.
	 */
	public enum Scope { 
		PAGE {
			@Override
			Object getAttribute(VelocityPageContext ctx, String name) {
				return ctx.velocityContext.get(name);
			}

			@Override
			Enumeration<String> getAttributeNamesInScope(VelocityPageContext ctx) {
				// VelocityContext keys are Objects; converting them with toString lets PAGE return
				// names like the other scopes do.
				Object[] keyObjects = ctx.velocityContext.getKeys();
				String[] keyStrings = new String[keyObjects.length];
				for (int i = 0; i < keyObjects.length; i++) {
					keyStrings[i] = keyObjects[i].toString();
				}
				return Collections.enumeration(Arrays.asList(keyStrings));
			}

			@Override
			void setAttribute(VelocityPageContext ctx, String name, Object value) {
				ctx.velocityContext.put(name, value);
			}
		},
		REQUEST {
			@Override
			Object getAttribute(VelocityPageContext ctx, String name) {
				return ctx.request.getAttribute(name);
			}

			@Override
			Enumeration<?> getAttributeNamesInScope(VelocityPageContext ctx) {
				return ctx.request.getAttributeNames();
			}

			@Override
			void setAttribute(VelocityPageContext ctx, String name, Object value) {
				ctx.request.setAttribute(name, value);
			}
		},
		SESSION {
			@Override
			Object getAttribute(VelocityPageContext ctx, String name) {
				// getSession() creates a session when the request has none, so even reading the
				// session scope can start one.
				return ctx.request.getSession().getAttribute(name);
			}

			@Override
			Enumeration<?> getAttributeNamesInScope(VelocityPageContext ctx) {
				return ctx.request.getSession().getAttributeNames();
			}

			@Override
			void setAttribute(VelocityPageContext ctx, String name, Object value) {
				ctx.request.getSession().setAttribute(name, value);
			}
		},
		APPLICATION {
			@Override
			Object getAttribute(VelocityPageContext ctx, String name) {
				// The servlet context is reached through the session, so application-scope access
				// also creates a session if none exists yet.
				return ctx.request.getSession().getServletContext().getAttribute(name);
			}

			@Override
			Enumeration<?> getAttributeNamesInScope(VelocityPageContext ctx) {
				return ctx.request.getSession().getServletContext().getAttributeNames();
			}

			@Override
			void setAttribute(VelocityPageContext ctx, String name, Object value) {
				ctx.request.getSession().getServletContext().setAttribute(name, value);
			}
		};

		abstract Object getAttribute(VelocityPageContext ctx, String name);
		abstract Enumeration<?> getAttributeNamesInScope(VelocityPageContext ctx);
		abstract void setAttribute(VelocityPageContext ctx, String name, Object value);
	}
	
	public VelocityPageContext(VelocityContext ctx, HttpServletRequest request) {
		super();
		this.request = request;
		this.velocityContext = ctx;
	}

	public ServletRequest getRequest() {
		return request;
	}
	
	public ServletContext getServletContext() {
		return request.getSession().getServletContext();
	}
	
	public HttpSession getSession() {
		return request.getSession();
	}

	/**
	 * Delegates to the scope constant, e.g. getAttribute("x", Scope.REQUEST) ends in
	 * request.getAttribute("x").
	 */
	public Object getAttribute(String name, Scope scope) {
		return scope.getAttribute(this, name);
	}
	
	public Enumeration<?> getAttributeNamesInScope(Scope scope) {
		return scope.getAttributeNamesInScope(this);
	}
	
	public void setAttribute(String name, Object value, Scope scope) {
		scope.setAttribute(this, name, value);
	}
}
