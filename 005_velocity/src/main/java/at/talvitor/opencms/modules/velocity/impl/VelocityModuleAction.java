package at.talvitor.opencms.modules.velocity.impl;

import at.talvitor.opencms.modules.velocity.CmsVelocity;

import org.apache.commons.logging.Log;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;
import org.opencms.security.CmsSecurityException;

/**
 * Module action that initializes Velocity support and registers the template cache listener.
 */
public class VelocityModuleAction extends A_CmsModuleAction {

    /** Logger for this class. */
    private static final Log LOG = CmsLog.getLog(VelocityModuleAction.class);

    /**
     * This method will be called when the module is <i>initialized</i>.
     * <p>
     * 
     * To look up module parameters from the configuration file,
     * call <code>{@link CmsModule#getParameter(String)}</code> from the <code>module</code> object.
     * <p>
     * 
     * @param adminCms an OpenCms Admin Cms context object.
     * @param configurationManager an OpenCms configuration manager instance.
     * @param module the module this module action instance belongs to.
     */
    @Override
    public void initialize(CmsObject adminCms, CmsConfigurationManager configurationManager, CmsModule module) {
        // A security failure is only logged, so the listener below is still registered when
        // CmsVelocity initialization failed.
        try {
            CmsVelocity.initialize(adminCms, configurationManager);
        } catch (CmsSecurityException e) {
            LOG.error("Error initializing the Velocity Module", e);
        }

        // The listener's constructor switches this adminCms to the online project and the root
        // site before super.initialize receives it.
        OpenCms.addCmsEventListener(new ProcessCmsResourceMethodObject.VelocityEngineLisener(adminCms));
        super.initialize(adminCms, configurationManager, module);
    }
}
