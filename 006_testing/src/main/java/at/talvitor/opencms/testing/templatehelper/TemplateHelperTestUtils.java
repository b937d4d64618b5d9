package at.talvitor.opencms.testing.templatehelper;

import at.talvitor.opencms.modules.templatehelper.CmsVelocityTemplateHelper;
import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;
import at.talvitor.opencms.testing.CmsJspActionElementFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.opencms.flex.CmsFlexController;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.main.CmsException;

/**
 * Helper class for unit testing {@link CmsVelocityTemplateHelper}s.
 * 
 */
public final class TemplateHelperTestUtils
{

  /**
   * Private Constructor for creating an instance, not needed
   */
  private TemplateHelperTestUtils()
  {

  }

  /**
   * Creates an instance of {@link CmsVelocityTemplateHelper}, initialized just as it would be if it was initialized in a
   * jsp-context.
   * 
   * Example:<br/>
   * 
   * <pre>
   * <code>
   * CmsVelocityTemplateHelper cmsThelper = TemplateHelperTestUtils.createVelocityTemplateHelper("/sites/test/xmlcontents/apptemplatehelper.xml");
   * </code>
   * </pre>
   * 
   * 
   * 
   * @param filePath
   *          the path of the opencms xml content file
   * 
   * @return the CmsVelocityTemplateHelper
   * 
   * @throws CmsException
   *           if an error occurs accessing the file traversing VFS
   */
  public static CmsVelocityTemplateHelper createVelocityTemplateHelper(final String filePath) throws CmsException
  {
    // The controller is created first because createMockController registers it on the request
    // that the helper is later built from.
    CmsContentController controller = createMockController(filePath);

    VelocityContext pageContext = new VelocityContext();
    // Sets the content file as the current template name, as the context would report it during
    // rendering.
    pageContext.pushCurrentTemplateName(filePath);

    // Request and response come from the controller, so the helper sees the request that carries
    // the registered controller.
    return new CmsVelocityTemplateHelper.Factory().create(pageContext, controller.getRequest(), controller.getResponse());
  }

  /**
   * Creates a mock controller
   * 
   * @param xmlFilePath
   * @return the created controller
   * @throws CmsException
   * 
   * @see #createVelocityTemplateHelper(String)
   */
  public static CmsContentController createMockController(final String xmlFilePath) throws CmsException
  {
    CmsJspActionElement jspActionElement = CmsJspActionElementFactory.createCmsJspActionElement(xmlFilePath, "Admin", "admin");

    HttpServletRequest request = jspActionElement.getRequest();
    HttpServletResponse response = jspActionElement.getResponse();

    // Reuses the CmsObject already bound to this request, so the content controller works with the
    // same CmsObject the action element opened.
    CmsFlexController flexController = CmsFlexController.getController(request);
    CmsContentController controller = new CmsContentController(flexController.getCmsObject(), request, response);
    // Registers the controller on the request, so code that looks it up from the same request
    // receives this instance.
    CmsContentController.setController(request, controller);
    return controller;
  }

}
