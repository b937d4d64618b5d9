/*
 * Hooks module startup so that the shared configuration is initialized from the configuration
 * manager before the base module action finishes its own initialization.
 */
package at.talvitor.opencms.modules.commons;

import at.talvitor.opencms.modules.commons.config.CommonsConfiguration;

import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;

public class CommonsModuleAction extends A_CmsModuleAction {

    /**
     * {@inheritDoc}
     *
     * @see org.opencms.module.A_CmsModuleAction#initialize(org.opencms.file.CmsObject,
     *      org.opencms.configuration.CmsConfigurationManager,
     *      org.opencms.module.CmsModule)
     */
    @Override
    public void initialize(CmsObject cms, CmsConfigurationManager configurationManager, CmsModule module) {
        // This runs before the superclass call, so the configuration is already set up when base
        // initialization proceeds.
        CommonsConfiguration.init(configurationManager);
        super.initialize(cms, configurationManager, module);
    }

}
