package at.talvitor.opencms.modules.springmanager.spring;

import java.io.File;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsException;
import org.opencms.main.CmsLog;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Application context for use in OpenCms. Reads spring configuration XML files
 * from OpenCms VFS.
 * 
 */
public class OpenCmsXmlApplicationContext extends AbstractXmlApplicationContext {

    /**
     * Spring context whose XML bean definitions can come from the OpenCms VFS, the file system or
     * the superclass lookup.
     */
    private static final Log LOG = CmsLog.getLog(OpenCmsXmlApplicationContext.class);

    public static final String OPENCMS_URL_PREFIX = "opencms:";

    private final String[] configLocations;
    private final CmsObject adminCms;

    /**
     * Create a new context, loading the bean definitions from the given
     * location and refreshing it.
     * 
     * @see #refresh
     * @param adminCms
     *            cms object used to read OpenCms resources
     * @param configLocation
     *            location from OpenCms
     * @throws BeansException
     *             ex
     */
    public OpenCmsXmlApplicationContext(final CmsObject adminCms, String configLocation) throws BeansException {
        this(adminCms, new String[] { configLocation });
    }

    /**
     * Create a new context, loading the bean definitions from the given
     * locations and refreshing it.
     * 
     * @param adminCms
     *            cms object used to read OpenCms resources
     * @param configLocations
     *            locations from OpenCms
     * @throws BeansException
     *             ce
     */
    public OpenCmsXmlApplicationContext(final CmsObject adminCms, String[] configLocations) throws BeansException {
        this(adminCms, configLocations, true);
    }

    /**
     * Create a new context, loading the bean definitions from the given
     * resources.
     * 
     * @param adminCms
     *            cms object used to read OpenCms resources
     * @param configLocations
     *            array of resource locations
     * @param refresh
     *            whether to automatically refresh the context, loading all bean
     *            definitions and creating all singletons. Alternatively, call
     *            refresh manually after further configuring the context.
     * @throws BeansException
     *             ex
     * @see #refresh
     */
    public OpenCmsXmlApplicationContext(final CmsObject adminCms, String[] configLocations, boolean refresh)
            throws BeansException {

        // The fields must be assigned before refresh(). Refreshing loads the definitions through
        // getConfigLocations and getResourceByPath, which read them.
        this.configLocations = configLocations;
        this.adminCms = adminCms;

        if (refresh) {
            refresh();
        }
    }

    /**
     * Create a new context with the given parent, loading the bean definitions
     * from the given locations and refreshing it.
     * 
     * @param adminCms
     *            cms object used to read OpenCms resources
     * @param configLocations
     *            locations from OpenCms
     * @param parent
     *            parent context
     * @throws BeansException
     *             ex
     */
    public OpenCmsXmlApplicationContext(final CmsObject adminCms, String[] configLocations, ApplicationContext parent)
            throws BeansException {

        this(adminCms, configLocations, true, parent);
    }

    /**
     * Create a new context with the given parent, loading the bean definitions
     * from the given resources.
     * 
     * @param adminCms
     *            cms object used to read OpenCms resources
     * @param configLocations
     *            array of resource locations
     * @param refresh
     *            whether to automatically refresh the context, loading all bean
     *            definitions and creating all singletons. Alternatively, call
     *            refresh manually after further configuring the context.
     * @param parent
     *            the parent context
     * @throws BeansException
     *             ex
     * @see #refresh()
     */
    public OpenCmsXmlApplicationContext(final CmsObject adminCms, String[] configLocations, boolean refresh,
            ApplicationContext parent) throws BeansException {

        // The parent must be passed to the superclass here; no setter is called for it later.
        super(parent);
        this.configLocations = configLocations;
        this.adminCms = adminCms;
        if (refresh) {
            refresh();
        }
    }

    /**
     * Returns the configured locations.
     * 
     */
    protected String[] getConfigLocations() {
        return this.configLocations;
    }

    /**
     * Resolves a resource path. Paths with the "opencms:" prefix are read from
     * OpenCms. Other paths are looked up in the file system first (also without
     * a leading slash), then in OpenCms and finally as defined in the
     * superclass.
     * 
     */
    @Override
    protected Resource getResourceByPath(String path) {

        Resource result = null;

        // explicit OpenCms resource
        if (path != null && path.toLowerCase(Locale.ENGLISH).startsWith(OPENCMS_URL_PREFIX)) {
            // With the prefix, only the VFS is tried. A read failure falls back to nothing else and
            // fails the loading. For example, "opencms:/system/beans.xml" reads "/system/beans.xml".
            result = getOpenCmsResourceByPath(path.substring(OPENCMS_URL_PREFIX.length()));
            if (result == null) {
                throw new BeanDefinitionStoreException("Cannot read the Spring configuration " + path + " from the VFS");
            }
            return result;
        } else {
            // Paths without the prefix are checked against the file system first, relative to the
            // working directory unless absolute.
            File file = new File(path);
            if (file.exists()) {
                result = new FileSystemResource(path);
            } else if (path != null && path.startsWith("/")) {
                // If the absolute path does not exist, the leading slash is dropped and the path
                // is retried relative to the working directory. For example, "/WEB-INF/beans.xml"
                // becomes "WEB-INF/beans.xml".
                String relativePath = path.substring(1);
                file = new File(relativePath);
                if (file.exists()) {
                    result = new FileSystemResource(relativePath);
                }
            }
        }

        if (result == null) {
            // If no file is found, the same path is tried as a VFS path before the superclass
            // lookup.
            result = getOpenCmsResourceByPath(path);
        }

        if (result == null) {
            result = super.getResourceByPath(path);
        }

        return result;
    }

    /**
     * Return the resource for the given OpenCms resource path.
     * 
     * @param path
     *            the resource path
     * @return the Resource handle, or null if the file cannot be read
     */
    private Resource getOpenCmsResourceByPath(String path) {
        // Returns null instead of throwing when the file cannot be read, so the caller can try the
        // next source.
        Resource resource = null;

        try {
            CmsFile file = this.adminCms.readFile(path);
            // The whole file content is held in memory, so later VFS changes are seen only on the
            // next refresh.
            resource = new ByteArrayResource(file.getContents());
        } catch (CmsException e) {
            // Logged only at info level because a missing VFS file is an expected outcome while
            // the caller tries other sources.
            LOG.info("Cannot reading File: " + path);
        }

        return resource;
    }

}
