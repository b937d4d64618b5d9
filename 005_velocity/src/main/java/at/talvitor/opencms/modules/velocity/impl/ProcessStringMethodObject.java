/*
 * Renders a Velocity template passed in directly as text, so no VFS read or repository caching is
 * involved. process() adds the context objects through the inherited setup, evaluates the text
 * with the engine and returns the output, or null when anything throws.
 */
package at.talvitor.opencms.modules.velocity.impl;

import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;

public class ProcessStringMethodObject extends AbstractProcessTemplateMethodObject {

    /** Logger for this class. */
    private static final Log LOG = LogFactory.getLog(ProcessStringMethodObject.class);

    /** Prefix for Velocity logger. */
    private static final String VELOCITY_LOG_TAG = "VelocityString";

    /**
     * Raw template source; evaluate parses it again on every process call.
     */
    private String templateString;

    /**
     * Initializes the method object for processing the Contextjsp.
     *
     * @param config
     *            the Velicoty config
     * @param cmsObject
     *            a CMS object.
     * @param velocityPageContext
     *            the VelocityContext with the VelocityVariables.
     */
    public ProcessStringMethodObject(VelocityConfiguration config, CmsObject cmsObject,
            VelocityContext velocityPageContext, String template, HttpServletRequest request,
            HttpServletResponse response) {
        super(config, cmsObject, velocityPageContext, request, response);
        templateString = template;
    }

    /**
     * {@inheritDoc}
     */
    public String process() {
        String output = null;
        try {
            addVelocityContextObjects();
            output = renderTemplate();
        } catch (Exception e) {
            LOG.warn("Exception: " + e.getMessage(), e);
        }
        return output;
    }

    protected String renderTemplate() throws Exception {
        Writer out = new StringWriter();
        try {
            // The VelocityString tag labels this text in Velocity's log and error messages.
            getVelocityEngine().evaluate(getVelocityPageContext(), out, VELOCITY_LOG_TAG, getTemplateString());
        } finally {
            // Closing a StringWriter has no effect, so its buffer can still be read after the
            // finally block.
            IOUtils.closeQuietly(out);
        }
        return out.toString();
    }

    protected String getTemplateString() {
        return templateString;
    }

}
