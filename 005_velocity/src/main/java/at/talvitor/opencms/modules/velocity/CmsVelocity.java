package at.talvitor.opencms.modules.velocity;

import at.talvitor.opencms.modules.commons.ConfigurationUtil;
import at.talvitor.opencms.modules.velocity.impl.ProcessCmsResourceMethodObject;
import at.talvitor.opencms.modules.velocity.impl.ProcessStringMethodObject;
import at.talvitor.opencms.modules.velocity.impl.VelocityConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.security.CmsSecurityException;

/**
 * Utility Class to trigger Velocity Template processes.
 * 
 */
public final class CmsVelocity {

	/**
	 * Velocity Context Parameter Element.
	 */
	private final static String VELOCITY_CONTEXT_PARAM_ELEMENT = "__element";

	/**
	 * Velocity Context Parameter Params (Parameter of Nested Resource Templates).
	 */
	private final static String VELOCITY_CONTEXT_PARAM_PARAMS = "__params";

	/**
	 * The Velocity configuration.
	 */
	private static VelocityConfiguration config;

	/**
	 * Hidden Constructor.
	 */
	private CmsVelocity() {
	}

	/**
	 * Initialize CmsVelocity.
	 * 
	 * @param adminCms The Cms object
	 * @param configurationManager The configuration manager
	 */
	public static void initialize(final CmsObject adminCms, final CmsConfigurationManager configurationManager)
	        throws CmsSecurityException {
		// Must run before any other method here. Until then config is null, and
		// getAvailableFactoryClasses fails in its loop with a NullPointerException.
		config = (VelocityConfiguration) ConfigurationUtil.getConfiguration(configurationManager, VelocityConfiguration.class);
	}

	/**
	 * Process given Velocity Template Resource.
	 * 
	 * @param cms
	 *            The CmsObject
	 * @param velocityPageContext
	 *            The velocity page context
	 * @param cmsTemplateResourcePath
	 *            The path of the velocity template.
	 * @return The result of the merge.
	 */
	public static String processCmsResource(final CmsObject cms, final VelocityContext velocityPageContext,
	        final String cmsTemplateResourcePath) {
		// For merging without a servlet request; request and response reach the method object as
		// null.
		return processCmsResource(cms, velocityPageContext, cmsTemplateResourcePath, null, null);
	}

	/**
	 * Process given Velocity Template Resource.
	 * 
	 * @param cms
	 *            The CmsObject
	 * @param velocityPageContext
	 *            The velocity page context
	 * @param cmsTemplateResourcePath
	 *            The path of the velocity template.
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 * @return The result of the merge.
	 */
	public static String processCmsResource(final CmsObject cms, final VelocityContext velocityPageContext,
	        final String cmsTemplateResourcePath, final HttpServletRequest request,
	        final HttpServletResponse response) {
		// A new method object is made per call, so no merge state is shared between calls; only
		// the static config is shared.
		return new ProcessCmsResourceMethodObject(config, cms, velocityPageContext, cmsTemplateResourcePath, request,
		        response).process();
	}

	/**
	 * Process given Velocity Template.
	 * 
	 * @param cms
	 *            The CmsObject
	 * @param velocityPageContext
	 *            The velocity page context
	 * @param template
	 *            The velocity template.
	 * @return The result of the merge.
	 */
	public static String processString(final CmsObject cms, final VelocityContext velocityPageContext,
	        final String template) {
		return processString(cms, velocityPageContext, template, null, null);
	}

	/**
	 * Process given Velocity Template.
	 * 
	 * @param cms
	 *            The CmsObject
	 * @param velocityPageContext
	 *            The velocity page context
	 * @param template
	 *            The velocity template.
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 * @return The result of the merge.
	 */
	public static String processString(final CmsObject cms, final VelocityContext velocityPageContext,
	        final String template, final HttpServletRequest request, final HttpServletResponse response) {
		return new ProcessStringMethodObject(config, cms, velocityPageContext, template, request, response).process();
	}

	/**
	 * Get a list of all available Factory classes based on the configuration.
	 * 
	 * @return The factory classes
	 */
	public static List<Class<? extends ContextObjectFactory>> getAvailableFactoryClasses() {
		// Returns a new list on each call, in configuration order. It holds the runtime classes of
		// the configured factory instances, so two entries with the same factory class appear
		// twice.
		final List<Class<? extends ContextObjectFactory>> factoryClasses = new ArrayList<Class<? extends ContextObjectFactory>>();

		for (VelocityConfiguration.ContextObjectConfig contextObjectConfig : config.getContextObjectConfigs()) {
			factoryClasses.add(contextObjectConfig.getFactory().getClass());
		}

		return factoryClasses;
	}

	/**
	 * Get Element from context.
	 * 
	 * @param velocityPageContext
	 *            The context from which the element should be retrieved.
	 * @return The element
	 */
	public static String getElement(final VelocityContext velocityPageContext) {
		// Returns null when no element was set. A value of another type under "__element" throws
		// ClassCastException here.
		return (String) velocityPageContext.get(VELOCITY_CONTEXT_PARAM_ELEMENT);
	}

	/**
	 * Set Element in context.
	 * 
	 * @param velocityPageContext
	 *            The context in which the element should be set.
	 * @param element
	 *            The element.
	 */
	public static void setElement(final VelocityContext velocityPageContext, final String element) {
		// "__element" sits in the same context as template variables, so a template variable of
		// that name overwrites it.
		velocityPageContext.put(VELOCITY_CONTEXT_PARAM_ELEMENT, element);
	}

	/**
	 * Get Params from context.
	 * 
	 * @param velocityPageContext
	 *            The context from which the params should be retrieved.
	 * @return The params
	 */
	public static Map<String, String[]> getParams(final VelocityContext velocityPageContext) {
		// Unchecked cast: a non-Map value throws ClassCastException here, but a Map with other
		// value types passes and fails only when its entries are used.
		return (Map<String, String[]>) velocityPageContext.get(VELOCITY_CONTEXT_PARAM_PARAMS);
	}

	/**
	 * Set Params in context.
	 * 
	 * @param velocityPageContext
	 *            The context in which the params should be set.
	 * @param params
	 *            The params.
	 */
	public static void setParams(final VelocityContext velocityPageContext, final Map<String, String[]> params) {
		velocityPageContext.put(VELOCITY_CONTEXT_PARAM_PARAMS, params);
	}
}
