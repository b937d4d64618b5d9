package at.talvitor.opencms.modules.springmanager.tools;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;

import org.opencms.jsp.CmsJspActionElement;

/**
 * Common interface for tool-action dialogs wrapped for session use.
 */
public interface I_CmsDialogSessionWrapper {

  /**
   * Displays the dialog without taking a forward flag; how this relates to displayDialog(boolean)
   * is left to each implementation. A failing JSP, redirect or forward is reported through the
   * declared exceptions.
   */
  public void displayDialog() throws JspException, IOException, ServletException;

  /**
   * Displays the dialog.<p>
   * 
   * @param forward if true, this is a redirect to the dialog, not the dialog itself
   * @throws JspException if dialog over JSP fails
   * @throws IOException if redirect fails
   * @throws ServletException if forward fails
   */
  public void displayDialog(boolean forward) throws JspException, IOException, ServletException;
  
  /**
   * @see org.opencms.workplace.CmsDialog#setOnlineHelpUriCustom(java.lang.String)
   */
  public void setOnlineHelpUriCustom(String s);
  
  /**
   * @see org.opencms.workplace.CmsDialog#isForwarded()
   */
  public boolean isForwarded();

  /**
   * @see org.opencms.workplace.CmsDialog#writeDialog()
   */
  public void writeDialog() throws IOException, JspException;

  /**
   * @see org.opencms.workplace.CmsDialog#getJsp()
   */
  public CmsJspActionElement getJsp();
}
