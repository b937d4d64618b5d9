package at.talvitor.opencms.modules.commons;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.db.CmsDbEntryNotFoundException;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProject;
import org.opencms.file.CmsPropertyDefinition;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;

public final class OpenCmsUtil {

	private static final Log LOG = LogFactory.getLog(OpenCmsUtil.class);

	private OpenCmsUtil() {
		// Prevent Instantiation
	}

	/**
	 * Create a CmsObject for the Guest User
	 * 
	 * @return the CmsObject of the Guest User with the default site root
	 */
	public static CmsObject createUserGuest() {
		try {
			final CmsObject cms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
			cms.getRequestContext().setSiteRoot(OpenCms.getSiteManager().getDefaultUri());
			return cms;
		} catch (CmsException e) {
			LOG.error("Cannot init Guest User from OpenCms => should never happen. " + e.getMessage(), e);
			// The checked exception is rethrown unchecked, so callers need no handler.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Helpermethod to create PropertyDefinitions for the given CmsObject.
	 * 
	 * @param cms
	 *            the CmsObject
	 * @param propertyNames
	 *            List with PropertyNames
	 * @return Array[CmsPropertyDefinition]
	 */
	public static CmsPropertyDefinition[] createPropertyDefinitions(final CmsObject cms,
			final String[] propertyNames) {
		final List<CmsPropertyDefinition> result = new ArrayList<CmsPropertyDefinition>();

		for (String propertyName : propertyNames) {
			// Elements may be null where creation failed, so the array always has one entry per
			// name, in input order.
			result.add(createPropertyDefinition(cms, propertyName));
		}

		return result.toArray(new CmsPropertyDefinition[result.size()]);
	}

	/**
	 * 
	 * @param cms
	 * @param propertyName
	 * @return the PropertyDefinition if created otherwise null
	 */
	public static CmsPropertyDefinition createPropertyDefinition(CmsObject cms, String propertyName) {
		final CmsPropertyDefinition property = readPropertyDefinition(cms, propertyName);
		if (property != null) {
			return property;
		}

		// New definitions are created through an offline project; without one, this returns null.
		final CmsProject offlineProject = getOfflineProject(cms);

		if (offlineProject != null) {
			try {
				// The project switch is made on a separate CmsObject, offlineCms, so the caller's
				// cms keeps its own current project.
				final CmsObject offlineCms = OpenCms.initCmsObject(cms);
				offlineCms.getRequestContext().setCurrentProject(offlineProject);
				return offlineCms.createPropertyDefinition(propertyName);
			} catch (final CmsException e) {
				LOG.warn(e.getMessage(), e);
			}
		}

		return null;
	}

	public static CmsPropertyDefinition readPropertyDefinition(CmsObject cms, String propertyName) {
		try {
			return cms.readPropertyDefinition(propertyName);
		} catch (CmsDbEntryNotFoundException e) {
			// A missing definition is expected here and is logged without a stack trace, since the
			// caller then creates it.
			LOG.warn(e.getMessage());
		} catch (CmsException e) {
			LOG.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Helpermethod to read the Offline Project, used during creation of property definitions
	 * 
	 * @param cms
	 *            the CmsObject
	 * @return CmsProject oder null wenn nicht verfgbar.
	 */
	public static CmsProject getOfflineProject(CmsObject cms) {

		List<CmsProject> project;
		try {
			project = OpenCms.getOrgUnitManager().getAllAccessibleProjects(cms, "", true);
		} catch (CmsException e) {
			LOG.error(e.getMessage(), e);
			return null;
		}

		for (CmsProject cmsProject : project) {
			// A project named "offline" in any case wins; only then is the first non-online
			// project taken.
			if (cmsProject.getName().equalsIgnoreCase("offline")) {
				return cmsProject;
			}
		}

		LOG.warn("No 'Offline' Project found, return first Non-Online Project.");
		for (CmsProject cmsProject : project) {
			if (!cmsProject.isOnlineProject()) {
				LOG.info(String.format("Return Non-Online Project '%s'", cmsProject.getName()));
				return cmsProject;
			}
		}
		// Reached when every accessible project is online or none is accessible.
		LOG.warn("No offline Project found! Maybe a clustered server has no Offline Project.");

		return null;
	}
}
