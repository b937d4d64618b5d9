/*
 * Base for navigation transformers that adds a navigation builder tied to the controller's
 * CmsObject.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import org.opencms.jsp.CmsJspNavBuilder;

public abstract class AbstractCmsNavigationTransformer extends AbstractCmsTransformer {
	private CmsJspNavBuilder jspNavBuilder;

	protected AbstractCmsNavigationTransformer(CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	protected CmsJspNavBuilder getJspNavBuilder() {
		// Built on first use and then reused for the life of this transformer.
		if (jspNavBuilder == null) jspNavBuilder = new CmsJspNavBuilder(getCmsObject());
		return jspNavBuilder;
	}
}
