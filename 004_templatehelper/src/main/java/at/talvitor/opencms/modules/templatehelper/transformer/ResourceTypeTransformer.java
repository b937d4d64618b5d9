/*
 * Maps a resource path to its OpenCms resource type, or to null when the path is null, cannot be
 * read or fails in any other way. createMap hands a new transformer to LazyMapUtil.decorate, so
 * templates can look up types as map values keyed by path. The CmsObject and request come from the
 * CmsContentController given to the constructor.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.main.OpenCms;

/**
 * Wenn kein OpenCms-Dokument vorhanden ist, dann wird <code>null</code> zur&uuml;ckgeliefert.
 */
public final class ResourceTypeTransformer extends AbstractCmsTransformer {

	private static final Log LOG = LogFactory.getLog(ResourceTypeTransformer.class);

	public ResourceTypeTransformer(final CmsContentController controller) {
		super(controller);
	}

	public static Map<String, I_CmsResourceType> createMap(final CmsContentController controller) {
		return LazyMapUtil.decorate(new ResourceTypeTransformer(controller));
	}

	/**
	 * The key is turned into a path with toString(). The resource is read through the controller's
	 * CmsObject, and its numeric type id is then resolved by the global resource manager.
	 */
	public I_CmsResourceType transform(final Object obj_AbsoluteResourcePath) {

		I_CmsResourceType resourceType = null;

		if(obj_AbsoluteResourcePath == null) {
			return null;
		}
		
		final String absoluteResourcePath = obj_AbsoluteResourcePath.toString();

		try {

			if(absoluteResourcePath != null) {
				final CmsResource resource = getCmsObject().readResource(absoluteResourcePath);
				resourceType = OpenCms.getResourceManager().getResourceType(resource.getTypeId());
			}

		} catch(final CmsVfsResourceNotFoundException e) {
			LoggingHelper.logCmsVfsResourceNotFoundException(getCmsObject(), e, getRequest(), absoluteResourcePath);
		} catch (final Exception e) {
			LOG.error("Error get ResourceType from " + absoluteResourcePath);
			LoggingHelper.logUnknownException(getCmsObject(), e, getRequest());
			return null;
		}

		return resourceType;
	}
}
