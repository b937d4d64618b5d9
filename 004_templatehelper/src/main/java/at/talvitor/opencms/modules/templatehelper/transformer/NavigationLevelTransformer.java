/*
 * Maps a navigation level to the navigation entries at that level along the current request's URI,
 * read through CmsJspNavBuilder.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.List;
import java.util.Map;

import org.opencms.jsp.CmsJspNavBuilder;
import org.opencms.jsp.CmsJspNavElement;

public class NavigationLevelTransformer extends AbstractCmsNavigationTransformer {

	public NavigationLevelTransformer(final CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<Object, List<CmsJspNavElement>> createMap(
			final CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new NavigationLevelTransformer(cmsContentController));
	}

	@Override
	public List<CmsJspNavElement> transform(final Object level) {
		if (level == null) return null;
		// The key is converted to an int by LazyMapUtil.getInteger, which is why the map is keyed
		// by Object.
		int levelInt = LazyMapUtil.getInteger(level);
		return getNavigationForFolder(levelInt);
	}

	@SuppressWarnings("unchecked")
	private List<CmsJspNavElement> getNavigationForFolder(final int level) {
		// The folder is always the request URI of the CmsObject, so the same level gives different
		// entries on different pages.
		return CmsJspNavBuilder.getNavigationForFolder(getCmsObject(), getCmsObject()
				.getRequestContext().getUri(), level);
	}
}
