/*
 * Maps a resource path to its online link, but only for resources the current CmsObject can read;
 * otherwise the lookup logs a warning and yields null.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;

public final class OnlineLinkTransformer extends AbstractCmsTransformer {
	
	private static final Log LOG = LogFactory.getLog(OnlineLinkTransformer.class);
	
	public OnlineLinkTransformer(final CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<String, String> createMap(final CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new OnlineLinkTransformer(cmsContentController));
	}

	@Override
	public String transform(final Object obj) {
		if (obj == null) return null;
		final String absoluteResourcePath = obj.toString();
		try {
			// Reads the resource only to check that it exists and is readable, and discards the
			// result.
			getCmsObject().readResource(absoluteResourcePath);
		} catch (CmsException e) {
			// Only CmsException is caught here; other runtime exceptions pass up to the caller.
			LOG.warn(e.getMessage());
			return null;
		}
		return OpenCms.getLinkManager().getOnlineLink(getCmsObject(), absoluteResourcePath);
	}
}
