/*
 * Maps a resource path to a link for it, as produced by the OpenCms link manager for the current
 * CmsObject.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.Map;

import org.opencms.main.OpenCms;

public final class LinkTransformer extends AbstractCmsTransformer {
	
	public LinkTransformer(final CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<String, String> createMap(final CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new LinkTransformer(cmsContentController));
	}

	@Override
	public String transform(final Object obj) {
		if (obj == null) return null;
		final String absoluteResourcePath = obj.toString();
		// The unknown-target variant is used, so no prior read or existence check happens here,
		// unlike OnlineLinkTransformer.
		return OpenCms.getLinkManager().substituteLinkForUnknownTarget(getCmsObject(), absoluteResourcePath);
	}
}
