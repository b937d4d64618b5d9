/*
 * Renders a Velocity template stored as an OpenCms VFS file, and keeps the per-project string
 * repositories that hold template text in step with CMS events. process() turns the template path
 * into a root path through the current site root. When the engine cannot find that name yet, it
 * stores the file's text in the current project's repository, then fills the context and renders.
 * The nested listener works from an admin context fixed to the online project and root site. On
 * modify and publish events it re-reads .vm files into, or removes entries from, the repositories;
 * on a project event it removes that project's engine. Each write to or removal from a repository
 * holds that repository object's lock.
 */
package at.talvitor.opencms.modules.velocity.impl;

import at.talvitor.opencms.modules.commons.OpenCmsUtil;

import java.nio.charset.Charset;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;
import org.opencms.db.CmsDbEntryNotFoundException;
import org.opencms.db.CmsPublishedResource;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProject;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.main.CmsEvent;
import org.opencms.main.CmsException;
import org.opencms.main.I_CmsEventListener;
import org.opencms.main.OpenCms;
import org.opencms.util.CmsUUID;

public class ProcessCmsResourceMethodObject extends AbstractProcessTemplateMethodObject {

    private static final Log LOG = LogFactory.getLog(ProcessCmsResourceMethodObject.class);

    /**
     * Site-relative VFS path of the template; the current site root is added to it before every
     * engine lookup.
     */
    private String cmsTemplateResourcePath;

    /**
     * Initializes the method object for processing the Contextjsp.
     *
     * @param config
     *            the Velicoty config
     * @param adminCms
     *            a CMS object.
     * @param velocityPageContext
     *            the VelocityContext with the VelocityVariables.
     */
    public ProcessCmsResourceMethodObject(VelocityConfiguration config, CmsObject adminCms,
            VelocityContext velocityPageContext, String templatePath, HttpServletRequest request,
            HttpServletResponse response) {
        super(config, adminCms, velocityPageContext, request, response);
        cmsTemplateResourcePath = templatePath;
    }

    /**
     * {@inheritDoc}
     */
    public String process() {
        // Stays null when any step throws, so callers get null instead of an exception and the
        // cause is only logged at warn level.
        String output = null;
        try {
            // The template is loaded first, so a missing or unreadable file aborts before the
            // context objects are added.
            Template template = getTemplate();
            addVelocityContextObjects();
            output = renderTemplate(template);
        } catch (Exception e) {
            LOG.warn("Exception: " + e.getMessage(), e);
        }
        return output;
    }

    /**
     * Reads the Template.
     *
     * @return the template
     * @throws Exception by IO problems. the template cannot be processed.
     */
    protected Template getTemplate() throws Exception {
        // The engine is asked by root path; for example, template path /tpl/page.vm with site root
        // /sites/default gives /sites/default/tpl/page.vm. Only when the engine reports that name
        // missing is the file read through the current CmsObject and stored under its root path.
        if (!getVelocityEngine().resourceExists(getTemplateRootPath())) {
            // put resource into repository
            putResourceIntoRepsitory(getCmsObject(), getCmsObject().readFile(getTemplatePath()));
        }

        // Loaded with the same default encoding that was used when the text was stored.
        return getVelocityEngine().getTemplate(getTemplateRootPath(), DEFAULT_VELOCITY_ENCODING);
    }

    /**
     * Read the root-path of the template depending of the current CmsObject-site.
     *
     * @return the root path.
     * @throws CmsException by CMS problems.
     */
    protected String getTemplateRootPath() throws CmsException {
        return getCmsObject().getRequestContext().addSiteRoot(getTemplatePath());
    }

    /**
     * Reads the template-resource and puts it into the repository.
     *
     * @param cms CmsObject with the project for which should the Resource be put into the repository.
     * @param resource the resource, which has to be put into the repository.
     * @throws CmsException by CMS problems.
     */
    protected static void putResourceIntoRepsitory(CmsObject cms, CmsResource resource) throws CmsException {
        LOG.info("Put VelocityTemplate into cache: " + resource.getRootPath() + "; "
                + cms.getRequestContext().currentProject());

        // The file text is read before the lock is taken, so the synchronized block covers only
        // the put.
        String templateString = getTemplateString(cms, resource);
        // The repository is chosen by the project currently set on the CmsObject, so callers pick
        // the target repository by setting that project first.
        StringResourceRepository repo = getRepository(cms.getRequestContext().currentProject());
        // Puts and removals on one repository synchronize on the same object, so concurrent event
        // handlers and template loads do not interleave on it.
        synchronized (repo) {
            repo.putStringResource(resource.getRootPath(), templateString, DEFAULT_VELOCITY_ENCODING);
        }
    }

    /**
     * removes the resource from the repository.
     *
     * @param project the project for which should be removed.
     * @param resource the resource.
     */
    protected static void removeResourceFromRepsitory(CmsProject project, CmsResource resource) {
        LOG.info("Remove VelocityTemplate from cache: " + resource.getRootPath() + "; " + project);
        StringResourceRepository repo = getRepository(project);
        synchronized (repo) {
            // Keyed by root path, the same key the put uses, so a removal drops exactly the entry
            // stored for that file.
            repo.removeStringResource(resource.getRootPath());
        }
    }


    protected String getTemplatePath() {
        return cmsTemplateResourcePath;
    }

    protected String getTemplateString() throws CmsException {
        return getTemplateString(getCmsObject(), getCmsObject().readResource(getTemplatePath()));
    }

    private static String getTemplateString(CmsObject cms, CmsResource resource) throws CmsException {
        // The file bytes are decoded with the default Velocity encoding.
        return new String(cms.readFile(resource).getContents(), Charset.forName(DEFAULT_VELOCITY_ENCODING));
    }

    /**
     * Once constructed, the admin CmsObject is only read from. Per-project work goes through
     * copies of it, so reads by root path keep seeing online content across all sites.
     */
    public static class VelocityEngineLisener implements I_CmsEventListener {

        private final CmsObject adminCms;

        public VelocityEngineLisener(CmsObject adminCms) {
            this.adminCms = adminCms;

            // A failure here is only logged; the listener is still built and keeps whatever
            // project and site the passed context already had.
            try {
                adminCms.getRequestContext().setCurrentProject(adminCms.readProject(CmsProject.ONLINE_PROJECT_ID));
                adminCms.getRequestContext().setSiteRoot("/");
            } catch (CmsException e) {
                LOG.error(e.getMessage(), e);
            }
        }

        public void cmsEvent(CmsEvent event) {
            // Event types not handled below fall to default and are ignored.
            switch (event.getType()) {
                case I_CmsEventListener.EVENT_RESOURCE_MODIFIED: {
                    LOG.info("EVENT_RESOURCE_MODIFIED refresh Velocity template. event: " + event.getType());
                    // For a single modified resource, the target project is taken from the
                    // resource's last-modifying project.
                    CmsResource resource = (CmsResource) event.getData().get("resource");
                    refreshVelocityTemplate(resource);
                    break;
                }
                case I_CmsEventListener.EVENT_PUBLISH_PROJECT: {
                    LOG.info("EVENT_PUBLISH_PROJECT: refresh OnlineResources.");
                    // The publish history id arrives as a String and is parsed to a UUID; the
                    // published resources are then refreshed against the online project.
                    CmsUUID publishHistoryId = new CmsUUID((String) event.getData().get("publishHistoryId"));
                    refreshOnlineResources(publishHistoryId);
                    break;
                }
                case I_CmsEventListener.EVENT_RESOURCES_MODIFIED: {
                    LOG.info("EVENT_RESOURCES_MODIFIED refresh Velocity templates.");
                    // refresh all modified velocity templates.
                    List<CmsResource> resources = getResourcesFromEventData(event);
                    // Each resource is handled like a single modification, so non-.vm entries are
                    // skipped one by one.
                    for (CmsResource cmsResource : resources) {
                        refreshVelocityTemplate(cmsResource);
                    }
                    break;
                }

                case I_CmsEventListener.EVENT_PROJECT_MODIFIED: {
                    CmsProject project = (CmsProject) event.getData().get("project");

                    LOG.info("EVENT_PROJECT_MODIFIED: remove velocity engine.");

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("EVENT_PROJECT_MODIFIED isDeleteAfterPublishing: "
                                + project.isDeleteAfterPublishing());
                        LOG.debug("EVENT_PROJECT_MODIFIED isHidden: " + project.isHidden());
                        LOG.debug("EVENT_PROJECT_MODIFIED isOnlineProject: " + project.isOnlineProject());
                    }

                    // A modified project drops its whole engine instead of single repository
                    // entries.
                    removeVelocityEngine(project);
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * An error reading the online project or the published list ends the whole pass with a
         * warning. An error reading one resource ends only that entry.
         */
        private void refreshOnlineResources(CmsUUID publishHistoryId) {
            try {
                CmsProject online = adminCms.readProject(CmsProject.ONLINE_PROJECT_ID);

                List<CmsPublishedResource> publishedResources = adminCms.readPublishedResources(publishHistoryId);

                for (CmsPublishedResource cmsPublishedResource : publishedResources) {
                    try {
                        // The resource is read through the online, root-site admin context. A path
                        // that can no longer be read is logged at info level, dropped from the
                        // online repository, and the loop goes on with the next entry.
                        CmsResource resource = adminCms.readResource(cmsPublishedResource.getRootPath());
                        // The online project is passed explicitly instead of being derived from
                        // the resource, so published text always lands in the online repository.
                        refreshVelocityTemplate(online, resource);
                    } catch (CmsVfsResourceNotFoundException e) {
                        LOG.info("Cannot read Resource " + cmsPublishedResource.getRootPath() + ". " + "State:"
                                + cmsPublishedResource.getState() + ". " + e.getMessage());
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(e.getMessage(), e);
                        }
                        // gone online, e.g. a published deletion: its cached text goes too
                        StringResourceRepository repo = getRepository(online);
                        synchronized (repo) {
                            // This removal is not limited to .vm paths; it applies to any
                            // published path that can no longer be read.
                            repo.removeStringResource(cmsPublishedResource.getRootPath());
                        }
                    }
                }

            } catch (CmsException e) {
                LOG.warn(e.getMessage(), e);
            }
        }

        private List<CmsResource> getResourcesFromEventData(CmsEvent event) {
            // Expects a List of CmsResource under the key resources; the cast is unchecked.
            return (List<CmsResource>) event.getData().get("resources");
        }

        /**
         * Variant with a fixed target project, used for published resources.
         */
        private void refreshVelocityTemplate(CmsProject project, CmsResource resource) {
            boolean isVelocityFile = isVelocityResource(resource);

            if (LOG.isDebugEnabled()) {
                LOG.debug("refreshVelocityTemplate resource: " + resource.getRootPath());
                LOG.debug("refreshVelocityTemplate isVelocityFile: " + isVelocityFile);
            }

            if (isVelocityFile) {
                try {
                    refreshVelocityTemplateInternal(project, resource);
                } catch (CmsException e) {
                    LOG.warn(e.getMessage(), e);
                }
            }
        }

        /**
         * Variant that derives the target project from the resource, used for modify events.
         */
        private void refreshVelocityTemplate(CmsResource resource) {
            boolean isVelocityFile = isVelocityResource(resource);

            if (LOG.isDebugEnabled()) {
                LOG.debug("refreshVelocityTemplate resource: " + resource.getRootPath());
                LOG.debug("refreshVelocityTemplate isVelocityFile: " + isVelocityFile);
            }

            if (isVelocityFile) {
                try {
                    CmsProject project = getProject(resource);
                    refreshVelocityTemplateInternal(project, resource);
                } catch (CmsException e) {
                    LOG.warn(e.getMessage(), e);
                }
            }
        }

        private CmsProject getProject(CmsResource resource) throws CmsException {
            CmsProject project;
            CmsUUID uuid = resource.getProjectLastModified();
            // A resource with no last-modifying project, whether a null reference or the null
            // UUID, goes to the offline project.
            if (uuid == null || uuid.isNullUUID()) {
                // null UUID -> take always the offline project
                project = OpenCmsUtil.getOfflineProject(adminCms);
            } else {
                // get project by the resource.
                try {
                    project = adminCms.readProject(uuid);
                } catch (CmsDbEntryNotFoundException e) {
                    LOG.warn(e.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(e.getMessage(), e);
                    }
                    // this is a fallback: Take the offline project instead.
                    project = OpenCmsUtil.getOfflineProject(adminCms);
                }
            }
            return project;
        }

        private void refreshVelocityTemplateInternal(CmsProject project, CmsResource resource) throws CmsException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("refreshVelocityTemplate project: " + project.getName());
            }

            // A fresh CmsObject built from the admin context gets the target project, so the
            // shared admin context stays on the online project.
            CmsObject projectCms = OpenCms.initCmsObject(adminCms);
            projectCms.getRequestContext().setCurrentProject(project);

            // A deleted state removes the entry from that project's repository; any other state
            // re-reads the file and overwrites the entry.
            if (resource.getState().isDeleted()) {
                removeResourceFromRepsitory(project, resource);
            } else {
                putResourceIntoRepsitory(projectCms, resource);
            }
        }

        private boolean isVelocityResource(CmsResource resource) {
            // Only the .vm suffix of the root path decides, and the check is case sensitive, so a
            // name ending in .VM does not match.
            return resource.getRootPath().endsWith(".vm");
        }
    }
}
