/*
 * Maps a folder path to the site-relative paths of its subfolders, as a Map built from this
 * transformer by LazyMapUtil.decorate. Read failures are logged and yield an empty list, so
 * callers get a list for every non-null key.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsResource;

public final class ChildFolderPathsTransformer extends AbstractCmsTransformer {

	private static final Log LOG = LogFactory.getLog(ChildFolderPathsTransformer.class);

	public ChildFolderPathsTransformer(final CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<String, List<String>> createMap(final CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new ChildFolderPathsTransformer(cmsContentController));
	}

	@Override
	public List<String> transform(final Object obj) {
		// A null key yields null rather than an empty list.
		if (obj == null) return null;
		final String absoluteResourcePath = obj.toString();
		List<CmsResource> folders = getChildFolders(absoluteResourcePath);
		return getResourcePaths(folders);
	}

	@SuppressWarnings({ "unchecked" })
	private List<CmsResource> getChildFolders(final String absoluteFolderName) {
		try {
			if (absoluteFolderName != null) {
				return getCmsObject().getSubFolders(absoluteFolderName);
			}
			else
				return Collections.EMPTY_LIST;
		} catch (Exception e) {
			// Any exception from the read is logged twice, briefly here and in detail through
			// LoggingHelper, and is then replaced by an empty list.
			LOG.error("Error get SubFolder from Folder:" + absoluteFolderName);
			LoggingHelper.logUnknownException(getCmsObject(), e, getRequest());
			return Collections.emptyList();
		}
	}

	private List<String> getResourcePaths(List<CmsResource> resources) {
		List<String> resourcePaths = new ArrayList<String>();
		for (CmsResource resource : resources) {
			// Root paths carry the site root, and removing it gives paths for the current site:
			// "/sites/default/news/" becomes "/news/" when the site root is "/sites/default".
			resourcePaths.add(getCmsObject().getRequestContext().removeSiteRoot(resource.getRootPath()));
		}
		return resourcePaths;

	}
}
