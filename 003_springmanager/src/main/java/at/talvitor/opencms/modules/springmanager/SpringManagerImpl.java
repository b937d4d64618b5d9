/*
 * Builds and swaps a Spring application context from per-module configuration files stored in the
 * OpenCms VFS. reloadBeanFactory reads one file per module name, parses it with Digester to
 * collect bean-definition locations, and then builds a new context, closes the old one and
 * replaces the shared beanFactory and loadedModuleNames state. It does this only when every read
 * and parse succeeded and at least one location was found. getBean and getLoadedModuleNames read
 * that state, and close releases the current context.
 */
package at.talvitor.opencms.modules.springmanager;

import at.talvitor.opencms.modules.springmanager.spring.OpenCmsXmlApplicationContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.main.CmsException;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.report.I_CmsReport;
import org.opencms.util.CmsFileUtil;
import org.springframework.context.support.AbstractApplicationContext;
import org.xml.sax.SAXException;

public class SpringManagerImpl  implements I_SpringManager {
	private static final Log LOG = CmsLog.getLog(SpringManagerImpl.class);

	private static final String SPRING_CONFIG_NODE_SPRINGCONFIGS = "SpringConfigs";
	private static final String SPRING_CONFIG_NODE_SPRINGCONFIGFILELOCATION = "SpringConfigFileLocation";

	private final SpringManagerConfiguration config;
    private final CmsObject adminCms;

    /**
     * Stays null until the first successful reload; until then getBean logs and returns null.
     */
    private AbstractApplicationContext beanFactory ;
    // none until a reload finds bean files
    private List<String> loadedModuleNames = Collections.emptyList();

	/**
	 * Static, so shared by all instances; it marks each thread that is currently inside a reload.
	 */
	private static ThreadLocal<Boolean> recursiveCallBlocker = new ThreadLocal<Boolean>();


	public SpringManagerImpl(CmsObject adminCms, SpringManagerConfiguration config) {
		LOG.info("##### INIT SpringManagerImpl ###########");

		this.config  = config;
		this.adminCms = adminCms;
	}



	/**
	 * Rebuilds the bean factory from the Spring configuration files of all modules.
	 * Recursive calls on the same thread are rejected. It's not thread safe!
	 */
	public void reloadBeanFactory(final CmsObject cms, final I_CmsReport report) {
		if (LOG.isInfoEnabled()) {
			LOG.info("start reloadBeanFactory()");
		}

		// A value is present only while this thread is already reloading, so a nested call just
		// logs and returns without touching any state.
		if (null != recursiveCallBlocker.get()) {
			LOG.error("reloadBeanFactory() can only called onetimes!", new RuntimeException("Stacktrace: "));
			return;
		}
		recursiveCallBlocker.set(true);
		try {
			final List<String> springBeansConfigurations = new ArrayList<String>();
			final List<String> tempLoadedModuleNames = new ArrayList<String>();

			boolean error = false;

			Set<String> allModuleNames = OpenCms.getModuleManager().getModuleNames();
			for (String moduleName : allModuleNames) {
				String springConfigFileName = getSpringConfigFileName(moduleName);

				CmsFile springConfigFile = null;
				try {
					springConfigFile = adminCms.readFile(springConfigFileName);
				} catch (CmsVfsResourceNotFoundException e) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Cannot reading File: " + springConfigFileName + "; Error: " + e.getMessage());
					}
				} catch (CmsException e) {
					// Unlike a missing file, this error later prevents the context from being
					// replaced.
					error = true;
					LOG.error("Error reading File: " + springConfigFileName, e);
				}

				// Modules without the file are skipped; read errors other than not-found also set
				// the error flag.
				if (null == springConfigFile) {
					LOG.debug("The File '" + springConfigFileName + "' doesn't exists.");
					continue;
				} else {
					LOG.info("Found File: " + springConfigFileName);
				}

				try {
					springBeansConfigurations.addAll(getSpringBeansConfigurations(springConfigFile));
					// The module is recorded only after its file parsed, so the module list
					// matches the locations actually used.
					tempLoadedModuleNames.add(moduleName);
				} catch (SAXException e) {
					error = true;
					LOG.error("Can not parse spring-configuration: " + springConfigFileName, e);
				} catch (IOException e) {
					error = true;
					LOG.error("Can not parse spring-configuration: " + springConfigFileName, e);
				}
			}

			// On any error, or when no module supplied locations, the previous context and module
			// list stay in place.
			if (!error && springBeansConfigurations.size() > 0) {
				// The new context is built before the old one is closed, so if construction
				// throws, the old context is still the one in use.
				final AbstractApplicationContext appContext = new OpenCmsXmlApplicationContext(adminCms, springBeansConfigurations.toArray(new String[springBeansConfigurations.size()]));

				closeBeanFactory();
				beanFactory = appContext;
				loadedModuleNames = tempLoadedModuleNames;
			}
		} finally {
			// Cleared in finally so that an exception does not leave this thread blocked from
			// every later reload.
			recursiveCallBlocker.remove();
		}
	}

	public void close() {
		closeBeanFactory();
	}

	private void closeBeanFactory() {
		if (null != beanFactory) {
			beanFactory.close();
			LOG.info("Old BeanFactoryClosed");
		}
	}


	private String getSpringConfigFileName(String moduleName) {
		// The configured location is appended as is; for example, module "a.b" with "/spring.xml"
		// gives "/system/modules/a.b/spring.xml".
		return "/system/modules/" + moduleName + config.getSpringconfigLocation();
	}

	private List<String> getSpringBeansConfigurations(final CmsFile springConfigFile) throws SAXException, IOException {
		final List<String> springBeansConfigurations = new ArrayList<String>();

		Digester digester = new Digester();
		// No DTD or schema validation is done while parsing.
		digester.setValidating(false);

		// Digester calls this helper's method by reflection once for each matching element,
		// passing the element's body text.
		final Object digesterHelper = new Object() {
			public void addSpringConfiguration(final String configPath) {
				String newConfig = configPath;
				// The prefix check ignores case.
				if (newConfig.toLowerCase(Locale.ENGLISH).startsWith("opencms:")) {
					char firstChar = newConfig.charAt("opencms:".length());
					// Example: the file "/system/modules/a.b/spring.xml" with
					// "opencms:beans/x.xml" becomes "opencms:/system/modules/a.b/beans/x.xml",
					// resolved against the file's own folder and then normalized.
					if ((firstChar != '/') && (firstChar != '\\')) {
						// only handle "opencms:" URIs without "absolute path"
						newConfig = "opencms:";
						// also prepend the parent resource folder for relative configuration paths
						final StringBuilder absolutePath = new StringBuilder(256);
						absolutePath.append(CmsResource.getFolderPath(springConfigFile.getRootPath()));

						// use the remaining path only (leaving out the "opencms:" prefix)
						absolutePath.append(configPath.substring("opencms:".length()));

						final String normalizedAbsolutePath = CmsFileUtil.normalizePath(absolutePath.toString(), '/');
						newConfig += normalizedAbsolutePath;
						if (LOG.isDebugEnabled()) {
							LOG.debug("RESULT config: " + newConfig);
						}
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("ABSOLUTE config: " + newConfig);
						}
					}
				}

				// Locations without the prefix, and absolute ones, are added unchanged.
				springBeansConfigurations.add(newConfig);
			}
		};

		digester.push(digesterHelper);
		// A parameter count of 0 makes the element's body text the only argument for each
		// SpringConfigs/SpringConfigFileLocation element.
		digester.addCallMethod(SPRING_CONFIG_NODE_SPRINGCONFIGS + "/" + SPRING_CONFIG_NODE_SPRINGCONFIGFILELOCATION,  "addSpringConfiguration", 0);

		digester.parse(new ByteArrayInputStream(springConfigFile.getContents()));

		return springBeansConfigurations;
    }


	public Object getBean(String beanName) {
		if (null == beanFactory) {
			LOG.error("beanFactory == null; Cann't get Bean with name '" + beanName + "'");
			return null;
		}
		// Spring throws for an unknown name instead of returning null.
		return beanFactory.getBean(beanName);
	}

	public List<String> getLoadedModuleNames() {
		// A read-only view of the current list; a later reload assigns a new list to the field
		// rather than changing this one.
		return Collections.unmodifiableList(loadedModuleNames);
	}
}
