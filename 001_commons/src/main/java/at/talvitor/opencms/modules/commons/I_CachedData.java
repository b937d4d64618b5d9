/*
 * Implemented by objects whose cached data CachedDataUtil can discard on request.
 */
package at.talvitor.opencms.modules.commons;

public interface I_CachedData {
	
	void clearCache();

}
