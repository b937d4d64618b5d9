package at.talvitor.opencms.modules.templatehelper.util;

import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.configuration.CmsVfsConfiguration;
import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;
import org.opencms.widgets.CmsHtmlWidget;
import org.opencms.xml.types.I_CmsXmlSchemaType;

/**
 * Register the Dummy Content Type in the OpenCms vfs.
 */
public class DummyModuleAction extends A_CmsModuleAction {

	
	/**
	 * @see org.opencms.module.I_CmsModuleAction#initialize(org.opencms.file.CmsObject, org.opencms.configuration.CmsConfigurationManager, org.opencms.module.CmsModule)
	 */
	@Override
	public void initialize(final CmsObject adminCms, final CmsConfigurationManager configurationManager, final CmsModule module) {
		// The type is registered and the configuration written only when the name is not yet
		// known. Repeated initialization then adds nothing twice.
		// Check if the content types exist
		I_CmsXmlSchemaType schemaType = OpenCms.getXmlContentTypeManager().getContentType(DummyHtmlVelocityValue.TYPE_NAME);

	    if (schemaType == null) {
	    	OpenCms.getXmlContentTypeManager().addSchemaType(DummyHtmlVelocityValue.class.getName(), CmsHtmlWidget.class.getName());
	    	try {
	    		// The registration is written to the VFS configuration. A write failure stops
	    		// module initialization.
	    		configurationManager.writeConfiguration(CmsVfsConfiguration.class);
	    	} catch (Exception e) {
	    		throw new RuntimeException(e);
	    	}
	    }
	    // The superclass runs only after the content type is available.
	    super.initialize(adminCms, configurationManager, module);
  }
}
