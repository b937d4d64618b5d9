/*
 * Returns the name of the request parameter that selects the form action: the configured
 * ActionParam trimmed, or "dispatchAction" when that node is missing or blank.
 */
package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.formgenerator.FormConfigHandler;
import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;

import org.apache.commons.lang.StringUtils;
import org.opencms.xml.content.CmsDefaultXmlContentHandler;

/**
 * Default implementation of FormConfigHandler.
 *
 */
public class FormConfigDefaultHandler extends CmsDefaultXmlContentHandler
        implements FormConfigHandler {

    private final static String DEFAULT_ACTION_PARAM_NODE = "ActionParam";
    private final static String DEFAULT_ACTION_PARAM_VALUE = "dispatchAction";

    @Override
    public String getActionParam(NestedContentMap nestedContent) {
        final Object actionParam = nestedContent.get(DEFAULT_ACTION_PARAM_NODE);
        // isNotBlank makes a whitespace-only setting fall back, e.g. "  " gives "dispatchAction"
        // while " go " gives "go".
        if (actionParam != null && StringUtils.isNotBlank(actionParam.toString())) {
            return actionParam.toString().trim();
        } else {
            return DEFAULT_ACTION_PARAM_VALUE;
        }
    }
}
