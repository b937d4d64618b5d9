package at.talvitor.opencms.modules.springmanager;

import at.talvitor.opencms.modules.commons.ConfigurationUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.i18n.CmsLocaleManager;
import org.opencms.main.CmsException;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.report.CmsLogReport;
import org.opencms.report.I_CmsReport;
import org.opencms.security.CmsSecurityException;
import org.opencms.security.Messages;

/**
 * Static entry point to one lazily created I_SpringManager, shared by all callers.
 */
public final class SpringManager {

	private static final Log LOG = CmsLog.getLog(SpringManager.class);

	private static CmsObject adminCms;
	private static SpringManagerConfiguration config;

	private static volatile I_SpringManager springManagerImpl;

	private SpringManager() {
		// prevent instantiation
	}

	static void initialize(final CmsObject currAdminCms, final CmsConfigurationManager configurationManager) throws CmsException {
		// only allowed while OpenCms is still starting up (run level 2 or below)
		if (OpenCms.getRunLevel() > OpenCms.RUNLEVEL_2_INITIALIZING) {
			throw new CmsSecurityException(Messages.get().container("ERR_STARTUP_FINISHED_0"));
		}

		// keep a copy of the given admin context
		adminCms = OpenCms.initCmsObject(currAdminCms);

		config = (SpringManagerConfiguration) ConfigurationUtil.getConfiguration(configurationManager, SpringManagerConfiguration.class);

		// close the old spring configuration
		if (springManagerImpl != null) {
			springManagerImpl.close();
			// Cleared so that createInstance builds a fresh instance instead of keeping the closed
			// one.
			springManagerImpl = null;
		}

		try {
			if (CmsLog.INIT.isInfoEnabled()) {
				CmsLog.INIT.info("#######################################################");
				CmsLog.INIT.info("LOAD Spring Configuration on startup....");
			}
			createInstance();
			if (CmsLog.INIT.isInfoEnabled()) {
				CmsLog.INIT.info("...finish loading Spring Configuration!");
				CmsLog.INIT.info("#######################################################");
			}
		} catch (Exception e) {
			LOG.error("Error initializing the SpringManager", e);
			CmsLog.INIT.info("#######################################################");
		}
	}

	/**
	 * Throws IllegalStateException if creation failed.
	 */
	private static I_SpringManager getInstance() {
		if (springManagerImpl == null) {
			synchronized (SpringManager.class) {
				//needed for the second check to prevent possible creation of two instances simultaneously
				createInstance();
			}
		}
		I_SpringManager instance = springManagerImpl;
		if (instance == null) {
			throw new IllegalStateException("The SpringManager could not be created; the log names the cause.");
		}
		return instance;

	}

	/**
	 * On any failure the field stays null and the error is only logged, so the next getInstance
	 * call tries again.
	 */
	private static void createInstance() {
		// check if the instance is overwritten in the meantime
		if (springManagerImpl == null) {
			try {
				CmsLogReport report = new CmsLogReport(CmsLocaleManager.getDefaultLocale(), SpringManager.class);
				SpringManagerImpl springManager = new SpringManagerImpl(adminCms, config);
				springManager.reloadBeanFactory(adminCms, report);
				// Published only after the factory has loaded, so threads reading the volatile
				// field never see a half-loaded instance.
				springManagerImpl = springManager;
			} catch (Exception e) {
				LOG.error("ERROR initializing SpringManager: " + e.getMessage(), e);
				springManagerImpl = null;
			}
		}
	}

	public static void reloadBeanFactory(CmsObject cms) throws CmsException {
		CmsLogReport report = new CmsLogReport(CmsLocaleManager.getDefaultLocale(), SpringManager.class);
		reloadBeanFactory(cms, report);
	}

	public static void reloadBeanFactory(CmsObject cms, I_CmsReport report) throws CmsException {
		getInstance().reloadBeanFactory(cms, report);
	}


	public static Object getBean(String beanName) {
		return getInstance().getBean(beanName);
	}

	/**
	 * Initializes the manager with the given admin context and returns the bean with the given name.
	 *
	 * @param beanName
	 *            the name of the bean
	 * @return the bean with the given name
	 */
	public static Object getBean(String beanName, CmsObject currAdminCms, CmsConfigurationManager configurationManager) throws CmsException {
		// Reinitializes on every call, so this works only while the run level is 2 or below; later
		// it throws CmsSecurityException.
		initialize(currAdminCms, configurationManager);
		return getBean(beanName);
	}


	public static List<String> getLoadedModuleNames() {
		return getInstance().getLoadedModuleNames();
	}

}
