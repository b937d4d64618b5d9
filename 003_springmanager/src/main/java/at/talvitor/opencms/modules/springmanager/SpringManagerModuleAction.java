package at.talvitor.opencms.modules.springmanager;

import at.talvitor.opencms.modules.springmanager.tools.OpenCmsSessionFactory;

import net.sourceforge.cobertura.coveragedata.HasBeenInstrumented;
import net.sourceforge.cobertura.coveragedata.TouchCollector;

import org.apache.commons.logging.Log;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsException;
import org.opencms.main.CmsLog;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;
import org.opencms.security.CmsSecurityException;

public class SpringManagerModuleAction extends A_CmsModuleAction implements HasBeenInstrumented {

	private static final Log LOG;

	static {
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 47);
		LOG = CmsLog.getLog(SpringManagerModuleAction.class);
	}

	public SpringManagerModuleAction() {
		super();
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 45);
	}

	/**
	 * Each step has its own try block, so a failure in one is logged and the rest still run. Only
	 * the checked exceptions named here are caught; any other exception ends initialization before
	 * super.initialize.
	 */
	@Override
	public void initialize(final CmsObject adminCms, final CmsConfigurationManager configurationManager,
			final CmsModule module) {
		try {
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 62);
			// This runs before SpringManager.initialize, and a CmsSecurityException here does not
			// stop that call.
			OpenCmsSessionFactory.initialize(adminCms, configurationManager);
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 65);
		} catch (final CmsSecurityException e) {
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 63);
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 64);
			LOG.error("Error initializing the Velocity Module", e);
		}
		try {
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 69);
			SpringManager.initialize(adminCms, configurationManager);
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 72);
		} catch (final CmsException e) {
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 70);
			TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 71);
			LOG.error("Error initializing the SpringMaanger", e);
		}
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 75);
		// The base class is always initialized last, even when both steps above failed and only
		// logged.
		super.initialize(adminCms, configurationManager, module);
		TouchCollector.touch("at.talvitor.opencms.modules.springmanager.SpringManagerModuleAction", 76);
	}
}
