package at.talvitor.opencms.testing;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opencms.file.CmsObject;
import org.opencms.flex.CmsFlexController;
import org.opencms.flex.CmsFlexDummyLoader;
import org.opencms.flex.CmsFlexRequest;
import org.opencms.flex.CmsFlexResponse;
import org.opencms.main.CmsException;

/**
 * Creates a CmsFlexController with the given Parameter.
 *
 */
public final class CmsFlexControllerFactory {

    /**
     * Hidden Constructor of Utilities.
     */
    private CmsFlexControllerFactory() {

    }

    /**
     * Creates a CmsFlexController for the given file and registers it with the request.
     *
     * @param xmlFilePath
     * @return the controller
     * @throws CmsException
     */
    public static CmsFlexController createCmsFlexController(final CmsObject cms, final String xmlFilePath, final HttpServletRequest request,
                    final HttpServletResponse response)
                    throws CmsException
    {

        // The file is read through the given CmsObject, so that user's permissions apply and a
        // missing path throws CmsException here.
        final CmsFlexController controller = new CmsFlexController(cms, cms.readFile(xmlFilePath),
                        CmsFlexDummyLoader.getFlexCache(), request, response, false, false);

        // The wrapped request and response are pushed onto the controller, and the controller is
        // stored on the request. Code that later looks the controller up from the request finds it
        // only after both steps.
        final CmsFlexRequest cmsFlexRequest = new CmsFlexRequest(request, controller);
        final CmsFlexResponse cmsFlexResponse = new CmsFlexResponse(response, controller, false, false);

        // make sure this controller is in the controller stack
        controller.push(cmsFlexRequest, cmsFlexResponse);

        // make sure this controller is in the request attribute
        CmsFlexController.setController(request, controller);

        return controller;
    }

}
