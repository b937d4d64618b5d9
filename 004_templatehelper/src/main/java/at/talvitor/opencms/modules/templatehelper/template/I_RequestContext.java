/*
 * Read-only request data that RequestContext fills from an OpenCms request: URIs, site root,
 * locale, encoding, time.
 */
package at.talvitor.opencms.modules.templatehelper.template;

import java.util.Locale;

public interface I_RequestContext {

	public String getEncoding();

	public String getFolderUri();

	public Locale getLocale();

	public String getRemoteAddress();

	public long getRequestTime();

	public String getSiteRoot();

	public String getUri();
}
