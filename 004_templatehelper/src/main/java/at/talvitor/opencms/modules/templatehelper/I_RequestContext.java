/*
 * Read-only view of request data: page and folder URIs, site root, locale, encoding, client
 * address and time.
 */
package at.talvitor.opencms.modules.templatehelper;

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
