/*
 * Maps a resource path to the CmsResource read by the current CmsObject, or to null when it cannot
 * be read, logging each failure through LoggingHelper.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsVfsResourceNotFoundException;

@SuppressWarnings({ "unchecked" })
public final class ResourceTransformer extends AbstractCmsTransformer {

	private static final Log LOG = LogFactory.getLog(ResourceTransformer.class);

	public ResourceTransformer(final CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<String, CmsResource> createMap(final CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new ResourceTransformer(cmsContentController));
	}

	@Override
	public CmsResource transform(final Object obj) {
		// A null key yields null without touching the CMS.
		if (obj == null) return null;
		final String absoluteResourcePath = obj.toString();
		CmsResource resource = null;
		try {
			if (absoluteResourcePath != null) {
				resource = getCmsObject().readResource(absoluteResourcePath);
				
				
			}
		} catch (CmsVfsResourceNotFoundException e) {
			// A missing resource is logged at warn and falls through to return the still-null
			// resource.
			LoggingHelper.logCmsVfsResourceNotFoundException(getCmsObject(), e, getRequest(),
					absoluteResourcePath);
		} catch (Exception e) {
			// Any other failure is logged at error twice, briefly here and in detail through
			// LoggingHelper.
			LOG.error("Error get Resource from " + absoluteResourcePath);
			LoggingHelper.logUnknownException(getCmsObject(), e, getRequest());
			return null;
		}
		return resource;
	}
}
