/*
 * Stand-in for the OpenCms test framework's org.opencms.flex.CmsFlexDummyLoader: only the flex
 * cache it hands to CmsFlexController in tests.
 */
package org.opencms.flex;

public final class CmsFlexDummyLoader {

    private static CmsFlexCache m_flexCache;

    private CmsFlexDummyLoader() {
    }

    /**
     * Returns a flex cache with the default configuration, created once.
     */
    public static synchronized CmsFlexCache getFlexCache() {
        if (m_flexCache == null) {
            m_flexCache = new CmsFlexCache(new CmsFlexCacheConfiguration());
        }
        return m_flexCache;
    }
}
