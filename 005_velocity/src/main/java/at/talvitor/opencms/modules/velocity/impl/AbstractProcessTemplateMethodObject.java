/*
 * Base for objects that render Velocity templates for OpenCms: it holds the configuration, CMS
 * object, page context, request and response of one render, fills the page context with configured
 * context objects and merges templates into a String. Velocity engines are shared statically, one
 * per project name, and each engine reads templates only from its own StringResourceRepository, so
 * template text has to be put into that repository before a template is loaded by name. The engine
 * cache fills lazily on first use and can be emptied per project with removeVelocityEngine.
 */
package at.talvitor.opencms.modules.velocity.impl;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.CommonsLogLogChute;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProject;

public abstract class AbstractProcessTemplateMethodObject {
	protected static final String DEFAULT_VELOCITY_ENCODING = "UTF-8";
	private static final Log LOG = LogFactory.getLog(AbstractProcessTemplateMethodObject.class);
	/**
	 * Keyed by project name; written only while holding a lock on this map, while reads go through
	 * the concurrent map without locking.
	 */
	private static final Map<String, VelocityEngine> VELOCITY_ENGINES_PER_PROJECT = new ConcurrentHashMap<String, VelocityEngine>();
	private final static String STRING_RESOURCE_REPOSITORY_NAME = "at.talvitor.opencms.modules.velocity.StringResourceRepository";
	
	private final VelocityConfiguration config;
	private final CmsObject cms;
	private final VelocityContext velocityPageContext;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	
	public AbstractProcessTemplateMethodObject(VelocityConfiguration config, CmsObject cms, VelocityContext velocityPageContext, HttpServletRequest request, HttpServletResponse response) {
		this.config = config;
		this.cms = cms;
		this.velocityPageContext = velocityPageContext;
		this.request = request;
		this.response = response;
	}

	protected VelocityConfiguration getConfig() {
		return config;
	}

	protected CmsObject getCmsObject() {
		return cms;
	}

	protected VelocityContext getVelocityPageContext() {
		return velocityPageContext;
	}

	protected HttpServletRequest getRequest() {
		return request;
	}

	protected HttpServletResponse getResponse() {
		return response;
	}
	
	protected String renderTemplate(Template template) throws Exception {
		// StringWriter still returns its text after close, so reading it after the finally block
		// gives the merged output.
		Writer out = new StringWriter();
		try {
			template.merge(getVelocityPageContext(), out);
		} finally {
			IOUtils.closeQuietly(out);
		}

		return out.toString();
	}
	
	protected void addVelocityContextObjects() {
		// Objects must be in the context before templates are merged to be referenced; without a
		// request the CmsObject-only factory method is used, and an existing entry with the same
		// name is replaced.
		for (VelocityConfiguration.ContextObjectConfig contextObjectConfig : getConfig().getContextObjectConfigs()) {
			if (getRequest() == null) {
				getVelocityPageContext().put(contextObjectConfig.getName(),
						contextObjectConfig.getFactory().create(getVelocityPageContext(), getCmsObject()));
			} else {
				getVelocityPageContext().put(contextObjectConfig.getName(),
						contextObjectConfig.getFactory().create(getVelocityPageContext(), getRequest(), getResponse()));
			}
		}
	}
	
	protected VelocityEngine getVelocityEngine() {
		return getVelocityEngine(getCmsObject().getRequestContext().currentProject());
	}
	
	protected static VelocityEngine getVelocityEngine(CmsProject project) {
		// Double-checked lookup: the unlocked read serves the common case, and the second read
		// under the lock stops two threads from both building an engine for one project, because
		// createVelocityEngine stores the engine before the lock is released.
		VelocityEngine engine = VELOCITY_ENGINES_PER_PROJECT.get(project.getName());
		if(engine == null){
			synchronized (VELOCITY_ENGINES_PER_PROJECT) {
				engine = VELOCITY_ENGINES_PER_PROJECT.get(project.getName());
				if(engine == null){
					engine = createVelocityEngine(project);
				}
			}
		}
		return engine;
	}
	
	protected static void removeVelocityEngine(CmsProject project){
		synchronized (VELOCITY_ENGINES_PER_PROJECT) {
			// After removal the next getVelocityEngine call for this project builds and registers
			// a new engine.
			VelocityEngine engine = VELOCITY_ENGINES_PER_PROJECT.get(project.getName());
			if(engine != null){
				VELOCITY_ENGINES_PER_PROJECT.remove(project.getName());
			}
		}
	}
	
	protected StringResourceRepository getRepository(){
		return getRepository(getCmsObject().getRequestContext().currentProject());
	}
	
	protected static StringResourceRepository getRepository(CmsProject project){
		StringResourceRepository repo = StringResourceLoader.getRepository(getRepositoryName(project));
		if(repo == null){
			// creating the engine registers the repository
			getVelocityEngine(project);
			repo = StringResourceLoader.getRepository(getRepositoryName(project));
		}
		return repo;
	}
	
	private static VelocityEngine createVelocityEngine(CmsProject project){	
		LOG.info("Initizalize VelocityEngine for Project "+project.getName());
		VelocityEngine engine = new VelocityEngine();
		
		// Only the string loader is configured, so templates are never read from files; up to 200
		// templates are cached and the repository is checked for changes every second.
		engine.setProperty("resource.loader", "string");
		engine.addProperty("resource.manager.defaultcache.size", String.valueOf(200));
		engine.addProperty("string.resource.loader.class", StringResourceLoader.class.getName());
		engine.addProperty("string.resource.loader.repository.name", getRepositoryName(project));
		engine.addProperty("string.resource.loader.modificationCheckInterval", String.valueOf(1));
		engine.addProperty("string.resource.loader.cache", "true");
		
		// With this false, #if on an object does not call toString to treat a null string result
		// as false.
		engine.addProperty("directive.if.tostring.nullcheck", "false");
		
		engine.setProperty("runtime.log.logsystem.class", CommonsLogLogChute.class.getName());
		
		try {
			engine.init();
		} catch (Exception e) {
			throw new RuntimeException("Error init VelocityEngine: "+e.getMessage(), e);
		}
		
		VELOCITY_ENGINES_PER_PROJECT.put(project.getName(), engine);
		
		return engine;
	}
	
	private static String getRepositoryName(CmsProject project){
		// E.g. a project named Offline gets a name ending in "?Offline", giving each project's
		// engine a separate template store.
		return STRING_RESOURCE_REPOSITORY_NAME+"?"+project.getName();
	}
}
