/*
 * Registers CmsXmlTemplateContentLoader with the OpenCms resource manager when the module
 * initializes, and writes the VFS configuration so the registration is persisted. It skips
 * registration if an equal loader is already present. A failure is only logged, with the XML
 * snippet to add by hand.
 */
package at.talvitor.opencms.modules.templatehelper;

import org.apache.commons.logging.Log;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.configuration.CmsVfsConfiguration;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;

/**
 * Registers CmsXmlTemplateContentLoader as additional resource loader.
 *
 */
public class TemplatehelperModuleAction extends A_CmsModuleAction {

    private static final Log LOG = CmsLog.getLog(TemplatehelperModuleAction.class);


    @Override
    public void initialize(CmsObject adminCms, CmsConfigurationManager configurationManager, CmsModule module) {
        super.initialize(adminCms, configurationManager, module);

        final CmsXmlTemplateContentLoader newLoader = new CmsXmlTemplateContentLoader();
        // The check relies on how loaders compare for equality, so repeated initializations add
        // the loader at most once.
        if (!OpenCms.getResourceManager().getLoaders().contains(newLoader)) {
            try {
                OpenCms.getResourceManager().addLoader(newLoader);
                // Persists the loader list to the VFS configuration; without it the loader would
                // exist only until restart.
                configurationManager.writeConfiguration(CmsVfsConfiguration.class);

            } catch (Exception e) {
                // Any failure, from registration or from writing the configuration, is logged and
                // swallowed, so module initialization still completes.
                LOG.error("Cannot registry new CmsXmlTemplateContentLoader!\nInsert the following code manual into " + "\"WEB-INF/config/opencms-vfs.xml\" (XPATH: /opencms/vfs/resources/resourceloaders/)" + ":\n"
                        + "<loader class=\"" + CmsXmlTemplateContentLoader.class.getName() + "\" />\n", e);
            }
        }
    }
}
