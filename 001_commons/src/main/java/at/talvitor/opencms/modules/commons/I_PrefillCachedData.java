package at.talvitor.opencms.modules.commons;

/**
 * This is separate from I_CachedData, so an object may implement either one or both.
 */
public interface I_PrefillCachedData  {
	
	/**
	 * Fill the data cached objects with data.
	 */
	void prefillCache();
}
