/*
 * Instantiates a class by name, or takes an existing object, and calls its preprocessing with the
 * given CmsObject if it implements I_PrepareWithCmsObject. The same object is returned either way.
 */
package at.talvitor.opencms.modules.commons;

import org.opencms.file.CmsObject;

public class PrepareObjectUtil {

	public static final Object prepareObject(CmsObject cms, String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> clazz = Class.forName(className);
		// Needs an accessible no-argument constructor; otherwise an exception is thrown.
		Object obj = clazz.newInstance();
		return prepareObject(cms, obj);
	}

	
	public static final Object prepareObject(CmsObject cms, Object obj) {
		if(obj instanceof I_PrepareWithCmsObject) {
			((I_PrepareWithCmsObject)obj).preprocessing(cms);
		} 
		return obj;
	}
	
	
}
