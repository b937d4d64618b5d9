package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.templatehelper.transformer.ClassVersionTransformer;

import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.opencms.main.OpenCms;

/**
 * Util class for JSP's to access version info for OpenCMS and other classes.
 */
public final class VersionUtil {

    /** Singleton instance. */
    private static final VersionUtil INSTANCE = new VersionUtil();


    /** ClassVersion map. */
    private final Map<Object, String> classVersions;


    /**
     * Private constructor to obtain singleton instance.
     */
    private VersionUtil() {
        // Built once. INSTANCE is the only instance, so every caller of getInstance shares this
        // map.
        classVersions = ClassVersionTransformer.createMap();
    }


    /**
     * Returns singleton instance.
     * 
     * @return instance to use
     */
    public static VersionUtil getInstance() {
        return INSTANCE;
    }


    /**
     * Retrieves current OpenCMS build.
     * 
     * @return OpenCMS build
     */
    public String getForOpenCms() {
        return OpenCms.getSystemInfo().getVersionNumber();
    }


    /**
     * Retrieves current VM build.
     * 
     * @return VM build
     */
    public String getForJava() {
        return SystemUtils.JAVA_VERSION_TRIMMED;
    }


    /**
     * Retrieves current OS name and version.
     * 
     * @return OS name and version
     */
    public String getForOS() {
        // String.valueOf keeps a null OS name from failing the StringBuilder constructor, giving
        // e.g. "Linux; 5.10".
        return new StringBuilder(String.valueOf(SystemUtils.OS_NAME)).append("; ").append(SystemUtils.OS_VERSION).toString();
    }

    /**
     * Retrieves version for the given class (class object or class name) from its jar manifest.
     * 
     * @param clazz
     *            class or class name
     * @return version
     */
    public String forClass(final Object clazz) {
        // A Class object and its name are different keys, even though both resolve to the same
        // version.
        return classVersions.get(clazz);
    }
    
    /**
     * Retrieves version map based on class name and version number of the associated jar manifest.
     * <p>Result map can be accessed in jsp for a given class like this:<pre><code> &lt;%=versionUtil.getForClass()['org.apache.commons.lang.BooleanUtils']%&gt;</code></pre></p>
     * 
     * @return class version map
     */
    public Map<Object, String> getForClass() {
        // This is the shared map itself rather than a copy, so every JSP using it sees the same
        // entries.
        return classVersions;
    }
}
