/*
 * Supplies, from form configuration content, the request parameter name that marks a submitted
 * form.
 */
package at.talvitor.opencms.modules.formgenerator;

import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;

public interface FormConfigHandler {
  String getActionParam(NestedContentMap nestedContentMap);
}
