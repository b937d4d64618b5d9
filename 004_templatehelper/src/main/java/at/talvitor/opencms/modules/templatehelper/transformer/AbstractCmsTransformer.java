/*
 * Base for the commons-collections Transformers here: it holds the content controller and hands
 * out its CmsObject and request, so subclasses can read from the VFS and log failures against the
 * current request.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.Transformer;
import org.opencms.file.CmsObject;

public abstract class AbstractCmsTransformer implements Transformer {
	private CmsContentController cmsContentController;

	public AbstractCmsTransformer(CmsContentController cmsContentController) {
		this.cmsContentController = cmsContentController;
	}

	protected CmsObject getCmsObject() {
		return cmsContentController.getCmsObject();
	}

	public CmsContentController getCmsContentController() {
		return cmsContentController;
	}

	public HttpServletRequest getRequest() {
		return cmsContentController.getRequest();
	}

}
