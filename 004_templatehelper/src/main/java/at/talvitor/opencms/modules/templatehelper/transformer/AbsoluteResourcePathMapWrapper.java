/*
 * Decorates a Map so that get resolves a relative String key against the current template path, so
 * "img/a.png" beside "/tpl/main.jsp" becomes "/tpl/img/a.png"; iteration and containsKey still see
 * the wrapped map's raw keys.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import org.opencms.file.CmsResource;

import org.opencms.staticexport.CmsLinkManager;

/**
 * 
 * Decorate a Map so that a key with relative path is converted to absolute path. 
 */
public class AbsoluteResourcePathMapWrapper<V> extends AbstractMap<String, V> {
	private Map<String, V> delegate;
	private String currentTemplatePath;

	public AbsoluteResourcePathMapWrapper(Map<String, V> delegate, String currentTemplatePath) {
		this.delegate = delegate;
		this.currentTemplatePath = currentTemplatePath;
	}

	@Override
	public Set<java.util.Map.Entry<String, V>> entrySet() {
		return delegate.entrySet();
	}

	@Override
	public V get(Object key) {
		// Null and CmsResource keys skip resolution and are looked up as they are.
		if (key == null || key instanceof CmsResource) return delegate.get(key);
		final String absoluteLink = CmsLinkManager.getAbsoluteUri(key.toString(), currentTemplatePath);
		return delegate.get(absoluteLink);
	}
}
