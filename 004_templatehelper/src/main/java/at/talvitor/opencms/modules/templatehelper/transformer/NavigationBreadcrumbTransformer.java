/*
 * Maps a start level to the breadcrumb navigation from that level, using the builder cached in the
 * navigation base class.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.List;
import java.util.Map;

import org.opencms.jsp.CmsJspNavElement;

public class NavigationBreadcrumbTransformer extends AbstractCmsNavigationTransformer {
	public NavigationBreadcrumbTransformer(final CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<Object, List<CmsJspNavElement>> createMap(
			final CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new NavigationBreadcrumbTransformer(cmsContentController));
	}

	@Override
	public List<CmsJspNavElement> transform(final Object input) {
		if (input == null) return null;
		// Keys are typed Object because LazyMapUtil.getInteger converts them to the int level.
		int startLevel = LazyMapUtil.getInteger(input);
		return getNavigationBreadCrumb(startLevel);
	}

	private List<CmsJspNavElement> getNavigationBreadCrumb(int startLevel) {
		// The level and the flag go straight to CmsJspNavBuilder, which works from the request URI
		// of the CmsObject the builder was created with.
		return getJspNavBuilder().getNavigationBreadCrumb(startLevel, true);
	}


}
