/*
 * Maps a path to its folder depth as computed by CmsResource.getPathLevel, and needs no CMS
 * context.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;

import java.util.Map;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.opencms.file.CmsResource;

public final class PathLevelTransformer implements Transformer {

	public static Map<String, Integer> createMap() {
		return LazyMapUtil.decorate(new PathLevelTransformer());
	}

	@Override
	public Integer transform(final Object obj) {
		// Null and empty keys both give -1 without calling getPathLevel.
		if (obj == null) return -1;
		final String absoluteResourcePath = obj.toString();
		int pathLevel = -1;
		if (StringUtils.isNotEmpty(absoluteResourcePath)) {
			pathLevel = CmsResource.getPathLevel(absoluteResourcePath);
		}
		return pathLevel;
	}
}
