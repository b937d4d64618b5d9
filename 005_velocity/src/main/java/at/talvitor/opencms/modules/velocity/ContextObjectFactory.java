package at.talvitor.opencms.modules.velocity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;

/**
 * Interface for Velocity Context Object Factories.
 */
public interface ContextObjectFactory {

    /**
     * 
     * @param pageContext The PageContext passed to the Velocity Engine Request
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     * @return An instance of an object that implements ContextObject
     */
    ContextObject create(VelocityContext pageContext, HttpServletRequest request, HttpServletResponse response);
    
    /**
     * 
     * @param pageContext The PageContext passed to the Velocity Engine Request
     * @param cms The cms object we are processing
     * @return An instance of an object that implements ContextObject
     */
    ContextObject create(VelocityContext pageContext, CmsObject cms);
}
