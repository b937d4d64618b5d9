package at.talvitor.opencms.modules.commons;

import org.opencms.file.CmsObject;

/**
 * PrepareObjectUtil calls preprocessing on every instance it creates or receives that implements
 * this.
 */
public interface I_PrepareWithCmsObject {
	
	/**
	 * Prepares this object with the given cms object.
	 */
	void preprocessing(CmsObject cms);

}
