/*
 * Clears the cache of an object, or of each element of an array, when it implements I_CachedData
 * and ignores anything else.
 */
package at.talvitor.opencms.modules.commons;

public class CachedDataUtil {

	public static void clearCachedData(Object obj[]) {
		for(Object o : obj) {
			clearCachedData(o);
		}
	}
	
	public static void clearCachedData(Object obj) {
		if(obj instanceof I_CachedData){
			((I_CachedData)obj).clearCache();
		}
	}

}
