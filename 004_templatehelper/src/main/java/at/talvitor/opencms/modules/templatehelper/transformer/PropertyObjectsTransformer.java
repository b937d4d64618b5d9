/*
 * Maps a resource, given as a path or a CmsResource, to a map from property name to CmsProperty,
 * read with parent-folder search enabled. On failure it logs the error and yields null, while a
 * resource with no properties gives an empty map.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsResource;
import org.opencms.main.CmsException;

public final class PropertyObjectsTransformer extends AbstractCmsTransformer {
	private static final Log LOG = LogFactory.getLog(PropertyObjectsTransformer.class);

	private PropertyObjectsTransformer(CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<String, Map<String, CmsProperty>> createMap(
			CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new PropertyObjectsTransformer(cmsContentController));
	}

	@Override
	public Object transform(final Object obj) {
		if (obj == null) return null;
		// A CmsResource key is turned into its site path, so both resource objects and path
		// strings work as keys.
		final String absoluteResourcePath = obj instanceof CmsResource ? getCmsObject().getSitePath((CmsResource) obj) : obj.toString();
		Map<String, CmsProperty> fileProperty = new HashMap<String, CmsProperty>();
		try {
			if (absoluteResourcePath != null) {
				List<CmsProperty> properties = readPropertyObjects(absoluteResourcePath);
				for (CmsProperty property : properties) {
					// If two properties share a name, the later one in the list replaces the
					// earlier.
					fileProperty.put(property.getName(), property);
				}
			}
		} catch (Exception e) {
			LOG.error("Error get Propeties from " + absoluteResourcePath);
			// Logged with the request URI as the element URI through the String variant, so no
			// request lookup is needed.
			LoggingHelper.logUnknownException(getCmsObject(), e,
					getCmsObject().getRequestContext().getUri());
			return null;
		}
		return fileProperty;
	}

	@SuppressWarnings({ "unchecked" })
	private List<CmsProperty> readPropertyObjects(final String absoluteResourcePath)
			throws CmsException {
		return getCmsObject().readPropertyObjects(absoluteResourcePath, true);
	}

}
