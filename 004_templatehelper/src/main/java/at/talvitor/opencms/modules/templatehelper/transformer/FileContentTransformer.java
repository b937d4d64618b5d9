/*
 * Maps a resource path to its content. Pointer files give their raw bytes as a String, and other
 * files are read as XML content into a map for the request locale through XmlContentTypsUtil.
 * Every failure is logged through LoggingHelper and the lookup then yields null.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;
import at.talvitor.opencms.modules.templatehelper.util.XmlContentTypsUtil;

import java.util.Map;

import org.opencms.file.CmsFile;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.file.types.CmsResourceTypePointer;
import org.opencms.xml.CmsXmlException;

public final class FileContentTransformer extends AbstractCmsTransformer {
	/**
	 * Private, so instances come only from createMap.
	 */
	private FileContentTransformer(CmsContentController cmsContentController) {
		super(cmsContentController);
	}

	public static Map<String, Object> createMap(CmsContentController cmsContentController) {
		return LazyMapUtil.decorate(new FileContentTransformer(cmsContentController));
	}

	@Override
	public Object transform(Object obj) {
		if (obj == null) return null;
		final String resourcePath = obj.toString();
		Map<String, Object> content = null;
		try {
			// An empty path skips the read and yields null.
			if (resourcePath != null && resourcePath.length() > 0) {
				CmsFile file = getCmsObject().readFile(resourcePath);

				// pointer files return their raw content, everything else is read as XML content
				if (CmsResourceTypePointer.getStaticTypeId() != file.getTypeId()) {
					content = XmlContentTypsUtil.getXmlContentLocalAsMap(getCmsContentController(),
							file, getCmsObject().getRequestContext().getLocale());
				} else return new String(file.getContents());

			}
		} catch (CmsXmlException e) {
			// Parse, not-found and other failures each get their own log format, and all of them
			// fall through to return the still-null content.
			LoggingHelper.logCmsXmlException(getCmsObject(), e, getRequest(), resourcePath);
		} catch (CmsVfsResourceNotFoundException e) {
			LoggingHelper.logCmsVfsResourceNotFoundException(getCmsObject(), e, getRequest(),
					resourcePath);
		} catch (Exception e) {
			LoggingHelper.logUnknownException(getCmsObject(), e, getRequest());
		}
		return content;
	}

}
