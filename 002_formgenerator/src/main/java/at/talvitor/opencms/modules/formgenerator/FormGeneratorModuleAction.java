/*
 * Installs the captcha configuration folder when the form generator module starts, by copying it
 * from the module folder into the admin workplace folder unless it is already there. The copy is
 * done in the offline project, and the request context's project is restored afterwards.
 */
package at.talvitor.opencms.modules.formgenerator;

import at.talvitor.opencms.modules.commons.OpenCmsUtil;
import at.talvitor.opencms.modules.commons.XmlContentEditorHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProject;
import org.opencms.main.CmsException;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;

public class FormGeneratorModuleAction extends A_CmsModuleAction {
	
	private static final Log LOG = LogFactory.getLog(FormGeneratorModuleAction.class);
	
	@Override
	public void initialize(CmsObject adminCms, CmsConfigurationManager configurationManager, CmsModule module) {
		// Runs before super.initialize so the captcha folder is in place by the time the module is
		// set up.
		copyCaptchaSettingsIfNotExists(adminCms);

		// call the super method which will initialize the module
		super.initialize(adminCms, configurationManager, module);
	}
	
	public static void copyCaptchaSettingsIfNotExists(CmsObject adminCms) {
		String captchaConfigFolderParentPath = "/system/workplace/admin/";
		String captchaConfigFolderPath = captchaConfigFolderParentPath + "captcha/";
		String captchaConfigSourcePath = "/system/modules/at.talvitor.opencms.modules.formgenerator/captcha/";
		
		// Nothing is done when the target already exists, so earlier copies or edits are kept, or
		// when the module ships no captcha source folder.
		if (adminCms.existsResource(captchaConfigFolderPath) || !adminCms.existsResource(captchaConfigSourcePath) ) 
			return;
		
		CmsProject originalProject = adminCms.getRequestContext().currentProject();
		try {
			// Changes are made offline; failures in creating, locking or copying are logged and
			// not rethrown, so module start continues.
			CmsProject offline = OpenCmsUtil.getOfflineProject(adminCms);
			adminCms.getRequestContext().setCurrentProject(offline);
			XmlContentEditorHelper.createFolderQuietly(adminCms, captchaConfigFolderParentPath);
			adminCms.lockResource(captchaConfigFolderParentPath);
			adminCms.copyResource(captchaConfigSourcePath, captchaConfigFolderPath);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		finally {
			try {
				// This unlock also runs when locking or copying failed, so a failure here is only
				// logged at info level. It runs in the offline project, where the lock was taken.
				adminCms.unlockResource(captchaConfigFolderParentPath);
			} catch (CmsException e) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Error unlock resource: " + captchaConfigFolderParentPath);
				}
			}	
			adminCms.getRequestContext().setCurrentProject(originalProject);	
		}
	}

}
