/*
 * Adapts an OpenCms CmsRequestContext to I_RequestContext by forwarding each getter to the wrapped
 * context, so callers see only this read-only subset of request data. Values are read at call
 * time, so later changes to the wrapped context show through.
 */
package at.talvitor.opencms.modules.templatehelper.template;

import java.util.Locale;

import org.opencms.file.CmsRequestContext;

public class RequestContext implements I_RequestContext {

	private CmsRequestContext cmsRequestContext;

	public RequestContext(CmsRequestContext cmsRequestContext) {
		this.cmsRequestContext = cmsRequestContext;
	}

	@Override
	public String getEncoding() {
		return cmsRequestContext.getEncoding();
	}

	@Override
	public String getFolderUri() {
		return cmsRequestContext.getFolderUri();
	}

	@Override
	public Locale getLocale() {
		return cmsRequestContext.getLocale();
	}

	@Override
	public String getRemoteAddress() {
		return cmsRequestContext.getRemoteAddress();
	}

	@Override
	public long getRequestTime() {
		return cmsRequestContext.getRequestTime();
	}

	@Override
	public String getSiteRoot() {
		return cmsRequestContext.getSiteRoot();
	}

	@Override
	public String getUri() {
		return cmsRequestContext.getUri();
	}
}
