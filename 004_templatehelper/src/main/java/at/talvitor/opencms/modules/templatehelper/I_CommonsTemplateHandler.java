/*
 * Declares what a template handler offers the templates it is passed to: navigation lists and
 * levels, links, resource types, properties, file contents, layout configuration, constants,
 * encoding and new UUIDs. Many getters return maps keyed by strings, which a template can index by
 * name. The current element URI is the one read-write value and tracks which element is being
 * rendered.
 */
package at.talvitor.opencms.modules.templatehelper;

import java.util.List;
import java.util.Map;

import org.opencms.file.CmsProperty;
import org.opencms.file.CmsResource;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.jsp.CmsJspNavElement;

public interface I_CommonsTemplateHandler {

	public int getNavigationStartLevel();

	public List<CmsJspNavElement> getNavigationBreadCrumb();

	public String getNavigationSource();

	public Map<String, String> getAddNavigationSource();

	public Map<String, String> getLink();

	public Map<String, String> getAddLayoutConfig();

	public Map<Object, List<CmsJspNavElement>> getNavigationLevels();

	public Map<String, List<CmsJspNavElement>> getSiteNavigations();

	public Map<String, List<CmsResource>> getChildFolders();

	public Map<String, List<String>> getChildFoldersPath();

	public Map<String, I_CmsResourceType> getResourceTypes();

	public Map<String, CmsProperty> getProperty();

	public Map<String, Map<String, CmsProperty>> getFileProperty();

	public Map<String, String> getFileUUID();

	public Map<String, Object> getContent();

	public Map<String, Object> getTemplate();

	public String getLayoutConfigPath();

	public Map<String, Object> getLayoutConfig();

	public Map<String, String> getExternalLink();

	public Map<String, Map<String, Object>> getFileContent();

	public Map<String, Object> getConst();

	public String getEncoding();

	public String getNewUUID();

	public String getCurrentElementUri();

	/**
	 * NestedContentMap.toString sets this to the template path while it renders and then puts the
	 * earlier value back, so nested renders see their own template.
	 */
	public void setCurrentElementUri(String currentElementUri);
}
