/*
 * Maps a folder path to the navigation entries of that folder, read through CmsJspNavBuilder for
 * the current CmsObject.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.List;
import java.util.Map;

import org.opencms.jsp.CmsJspNavBuilder;
import org.opencms.jsp.CmsJspNavElement;

public class NavigationForFolderTransformer extends AbstractCmsNavigationTransformer {

	public NavigationForFolderTransformer(final CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<String, List<CmsJspNavElement>> createMap(
			final CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new NavigationForFolderTransformer(cmsContentController));
	}

	@Override
	public List<CmsJspNavElement> transform(final Object input) {
		if (input == null) return null;
		// The key's toString is taken as the folder, with no resolution or existence check done
		// here.
		final String startFolder = input.toString();
		return getSiteNavigation(startFolder);
	}

	@SuppressWarnings("unchecked")
	private List<CmsJspNavElement> getSiteNavigation(final String startFolder) {
		// Calls the static builder method, so the cached builder from the base class is never
		// created by this transformer.
		return CmsJspNavBuilder.getNavigationForFolder(getCmsObject(), startFolder);
	}
}
