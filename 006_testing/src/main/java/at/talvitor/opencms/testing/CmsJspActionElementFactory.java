/*
 * Builds a CmsJspActionElement for tests from a file path and a user login. A request carrying the
 * parameters, with the path as path info, is built first. A CmsObject is then initialized for that
 * user, and a flex controller for the file is registered on the request before the action element
 * wraps the request and response.
 */
package at.talvitor.opencms.testing;

import at.talvitor.opencms.testing.servlet.ServletRequestFactory;
import at.talvitor.opencms.testing.servlet.ServletResponseFactory;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opencms.file.CmsObject;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;

/**
 * Creates a CmsJspActionElement with the given Parameter.
 *
 */
public final class CmsJspActionElementFactory {

    private CmsJspActionElementFactory() {
    }

    /**
     * Delegates with an empty parameter map, so the request carries no parameters.
     */
    public static CmsJspActionElement createCmsJspActionElement(final String xmlFilePath, final String userName, final String pwd) throws CmsException {
        return createCmsJspActionElement(xmlFilePath, new HashMap<String, String[]>(), userName, pwd);
    }

    /**
     * Creates a CmsJspActionElement.
     *
     * @param xmlFilePath
     * @return the action element
     * @throws CmsException
     */
    public static CmsJspActionElement createCmsJspActionElement(final String xmlFilePath, final Map<String, String[]> params, final String userName,
                    final String pwd) throws CmsException {
        final HttpServletRequest request = new ServletRequestFactory.Builder().setParams(params).setPathInfo(xmlFilePath).build();

        final CmsObject cms = OpenCms.getAuthorizationHandler().initCmsObject(request, userName, pwd);
        final HttpServletResponse response = ServletResponseFactory.createResponse();

        // The returned controller is not kept; the call matters because it stores the controller
        // on the request and its stack, and because it reads the file, a bad path fails here with
        // a CmsException.
        CmsFlexControllerFactory.createCmsFlexController(cms, xmlFilePath, request, response);

        // No page context is passed, so the element is built from the request and response alone.
        return new CmsJspActionElement(null, request, response);
    }

}
