/*
 * Declares an XML content resource type whose files are handed to CmsXmlTemplateContentLoader
 * instead of the standard XML content loader.
 */
package at.talvitor.opencms.modules.templatehelper;

import org.opencms.file.types.CmsResourceTypeXmlContent;

public class CmsResourceTypeXmlTemplateContent extends CmsResourceTypeXmlContent {

    public int getLoaderId() {
        return CmsXmlTemplateContentLoader.RESOURCE_LOADER_ID;
    }
}
