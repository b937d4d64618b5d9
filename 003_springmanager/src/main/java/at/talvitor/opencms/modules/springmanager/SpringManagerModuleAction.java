/*
 * Module action that OpenCms calls on module initialization. It sets up the session factory and
 * then the SpringManager, passing each the admin CmsObject and the configuration manager. It logs
 * each failure and carries on, then hands over to the base class.
 */
package at.talvitor.opencms.modules.springmanager;

import at.talvitor.opencms.modules.springmanager.tools.OpenCmsSessionFactory;

import org.apache.commons.logging.Log;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsException;
import org.opencms.main.CmsLog;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;
import org.opencms.security.CmsSecurityException;

public class SpringManagerModuleAction extends A_CmsModuleAction {

	private static final Log LOG = CmsLog.getLog(SpringManagerModuleAction.class);

	@Override
	public void initialize(final CmsObject adminCms, final CmsConfigurationManager configurationManager,
			final CmsModule module) {
		try {
			OpenCmsSessionFactory.initialize(adminCms, configurationManager);
		} catch (final CmsSecurityException e) {
			LOG.error("Error initializing the Velocity Module", e);
		}
		// Runs even if the session factory setup failed, because that exception was caught and
		// only logged.
		try {
			SpringManager.initialize(adminCms, configurationManager);
		} catch (final CmsException e) {
			LOG.error("Error initializing the SpringMaanger", e);
		}
		// Called last, after both setup steps have been attempted.
		super.initialize(adminCms, configurationManager, module);
	}
}
