/*
 * Maps a start folder to a site map of the navigation entries below it, read through
 * CmsJspNavBuilder for the current CmsObject.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.List;
import java.util.Map;

import org.opencms.jsp.CmsJspNavBuilder;
import org.opencms.jsp.CmsJspNavElement;

public class NavigationSiteMapTransformer extends AbstractCmsNavigationTransformer {

	public NavigationSiteMapTransformer(final CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<String, List<CmsJspNavElement>> createMap(
			final CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new NavigationSiteMapTransformer(cmsContentController));
	}

	@Override
	public List<CmsJspNavElement> transform(final Object input) {
		// A null key yields null without touching the CMS.
		if (input == null) return null;
		final String startFolder = input.toString();
		return getSiteNavigation(startFolder);
	}

	@SuppressWarnings("unchecked")
	private List<CmsJspNavElement> getSiteNavigation(final String startFolder) {
		// Uses the static getSiteNavigation call with a fixed -1 level argument, so the base class
		// builder stays unused.
		return CmsJspNavBuilder.getSiteNavigation(getCmsObject(), startFolder, -1);
	}
}
