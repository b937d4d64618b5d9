/*
 * Shows a one-page OpenCms workplace confirmation dialog that has no input widgets and exists to
 * trigger a Spring bean factory reload. The dialog HTML is built from the single page id in PAGES:
 * an outer widget table, the shared validation error header, and one block holding a text row. On
 * commit, actionCommit passes the request's CmsObject to SpringManager.reloadBeanFactory.
 */
package at.talvitor.opencms.modules.springmanager.frontend;

import at.talvitor.opencms.modules.springmanager.SpringManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.main.CmsException;
import org.opencms.main.CmsLog;
import org.opencms.workplace.CmsWidgetDialog;

public class SpringFactoryReload extends CmsWidgetDialog {
    private static final Log LOG = CmsLog.getLog(SpringFactoryReload.class);

    /**
     * Single page id, returned by getPageArray and compared in createDialogHtml; a different page
     * name renders only the empty table.
     */
    private static final String[] PAGES = { "page1" };

    public SpringFactoryReload(CmsJspActionElement jsp) {
        super(jsp);
    }

    public SpringFactoryReload(PageContext context, HttpServletRequest req, HttpServletResponse res) {
        super(context, req, res);
    }

    @Override
    public void actionCommit() {
        try {
            // getCms() supplies the CMS context of the user running the dialog.
            SpringManager.reloadBeanFactory(getCms());
        } catch (CmsException e) {
            String errMsg = "Error on Initializing SpringBeanFactory: " + e.getMessage();
            LOG.error(errMsg, e);

            // The failure is logged, then rethrown unchecked with the CmsException as cause, so a
            // failed reload aborts the commit.
            throw new RuntimeException(errMsg, e);
        }
    }

    @Override
    protected void defineWidgets() {
    }

    @Override
    public String dialogButtonsCustom() {
        // Only OK and Cancel are shown; the two-element array gives one attribute slot per button,
        // all left null.
        return dialogButtons(new int[] { BUTTON_OK, BUTTON_CANCEL }, new String[2]);
    }

    @Override
    protected String[] getPageArray() {
        return PAGES;
    }

    @Override
    protected String createDialogHtml(String dialog) {
        StringBuilder result = new StringBuilder(1024);

        result.append(createWidgetTableStart());
        // show error header once if there were validation errors
        result.append(createWidgetErrorHeader());

        if (dialog.equals(PAGES[0])) {
            // create the widgets for the first dialog page
            result.append(dialogBlockStart("Reload Spring Bean Factory"));
            result.append(createWidgetTableStart());
            result.append(createDialogRowHtml("Do you realy want reload the SpringBeanFactory?"));
            result.append(createWidgetTableEnd());
            result.append(dialogBlockEnd());
        }

        // close the widget table
        result.append(createWidgetTableEnd());

        return result.toString();
    }

    private String createDialogRowHtml(String message) {
        StringBuilder result = new StringBuilder(1024);

        result.append("<tr>");
        // colspan 5 lets the one message cell fill the full row of the widget table.
        result.append("<td  class=\"xmlLabel\" colspan=\"5\" >");
        result.append(message);
        result.append("</td>");
        result.append("</tr>");

        return result.toString();
    }
}
