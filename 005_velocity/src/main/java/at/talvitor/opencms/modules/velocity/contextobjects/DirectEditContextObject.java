/*
 * Produces the HTML that OpenCms direct-edit buttons need, for use from Velocity templates. Each
 * start call raises a nesting depth and may open an edit box; getEnd closes the box at the current
 * depth and lowers the depth again, so calls must pair up like tags. The library's JSP tag helpers
 * (CmsJspTagEditable) do the work, writing into a fresh StringWriter through a PageContextAdapter,
 * and that text is returned for the template to insert. Per-depth arrays hold whether each box
 * opened and the provider that was current before it, so a nested box can use its own provider and
 * the outer one is restored on end.
 */
package at.talvitor.opencms.modules.velocity.contextobjects;

import at.talvitor.opencms.modules.velocity.AbstractContextObject;
import at.talvitor.opencms.modules.velocity.ContextObjectFactory;
import at.talvitor.opencms.modules.velocity.contextobjects.directedit.PageContextAdapter;

import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.flex.CmsFlexController;
import org.opencms.jsp.CmsJspTagEditable;
import org.opencms.file.CmsResource;
import org.opencms.workplace.editors.directedit.CmsDirectEditButtonSelection;
import org.opencms.workplace.editors.directedit.CmsDirectEditMode;
import org.opencms.workplace.editors.directedit.CmsDirectEditParams;
import org.opencms.workplace.editors.directedit.I_CmsDirectEditProvider;

/**
 * <p>Velocity Context Object: Supports Direct Edit Buttons</p>.
 * <ul><li>${directEdit.help} => This helptext</li>
 * <li>${directEdit.editable} => Marks the Request as Editable and returns the HTML Javascript code to enable DirectEdit.</li>
 * <li>${directEdit.start} => returns the Start-TAG for DirectEdit of structured Content (XML-Content).</li>
 * <li>${directEdit.start(java.lang.String element)} => returns the Start-TAG for DirectEdit Container of free text (XML-Page).</li>
 * <li>${directEdit.startXmlContent(java.lang.String resourceName)} => returns the Start-TAG for DirectEdit Container of structured Content (XML-Content)
 * for the given ReosourceName. Nested DirectEdit Container are allowed.</li>
 * <li>${directEdit.end} => returns the End-TAG for DirectEdit.</li></ul>
 */
public class DirectEditContextObject extends AbstractContextObject {

    /**
     * Logger.
     */
    private static final Log LOG = LogFactory.getLog(DirectEditContextObject.class);

    /**
     * Max nested DirectEdit Editbox inside each other.
     */
    private static final int MAX_NESTED_DIRECTEDIT_BOXES = 10;

    /**
     * Request attribute key under which the Factory caches the single instance for a request.
     */
    private static final String ATTRIBUTE_DIRECT_EDIT_CONTEXTOBJECT = "at.talvitor.opencms.modules.velocity.contextobjects.__DirectEditContextObject";

    /**
     * Factory.
     */
    public static class Factory implements ContextObjectFactory {
        /**
         * Create object.
         * 
         * @return Object
         */
        @Override
        public DirectEditContextObject create(final VelocityContext pageContext,
                final HttpServletRequest request, final HttpServletResponse response) {
            // Only one instance exists per request: the first call creates and stores it, and
            // later calls return it while ignoring their own pageContext and response. The depth
            // counter and saved providers therefore carry across every template merged in that
            // request.
            DirectEditContextObject contextObject = (DirectEditContextObject) request.getAttribute(ATTRIBUTE_DIRECT_EDIT_CONTEXTOBJECT);
            if (contextObject == null) {
                contextObject = new DirectEditContextObject(pageContext, request, response);
                request.setAttribute(ATTRIBUTE_DIRECT_EDIT_CONTEXTOBJECT, contextObject);
            }
            return contextObject;
        }
        
        /**
         * Create object.
         * 
         * @return Object
         */
        @Override
        public DirectEditContextObject create(final VelocityContext pageContext,
                final CmsObject cms) {
            // Without a request there is no instance; callers of this variant always receive null.
            return null;
        }
    }

    /**
     * Current nesting depth. Each start variant raises it, even past the limit, and getEnd lowers
     * it, so the box at depth n uses slot n - 1 of both arrays below.
     */
    private int directStart;

    /**
     * Whether the box at each depth was actually opened, so getEnd only emits an end tag for boxes
     * that started.
     */
    private final boolean[] directEditOpen = new boolean[MAX_NESTED_DIRECTEDIT_BOXES];

    /**
     * Provider that was current before the box at each depth set up its own;
     * restoreDirectEditProvider puts it back into the request.
     */
    private final I_CmsDirectEditProvider[] directEditProviders = new I_CmsDirectEditProvider[MAX_NESTED_DIRECTEDIT_BOXES];

    /**
     * Constructor.
     * 
     * @param pageContext The Velocity PageContext
     * @param request The request
     * @param response The response
     */
    public DirectEditContextObject(final VelocityContext pageContext, final HttpServletRequest request,
            final HttpServletResponse response) {
        super(pageContext, request, response);
    }

    @Override
    public String getHelp() {
        final StringBuilder sb = new StringBuilder();
        sb.append("#########################################\n");
        sb.append("The default context name should be 'directEdit':\n");
        sb.append("${directEdit.help} => This helptext.\n");
        sb.append("${directEdit.editable} => Marks the Request as Editable and returns the HTML Javascript code to enable DirectEdit.\n");
        sb.append("${directEdit.start} => returns the Start-TAG for DirectEdit of structured Content (XML-Content).\n");
        sb.append("${directEdit.start(java.lang.String element)} => returns the Start-TAG for DirectEdit Container of free text (XML-Page) and for the given element.\n");
        sb.append("${directEdit.startXmlContent(java.lang.String resourceName)} => returns the Start-TAG for DirectEdit Container of structured Content (XML-Content)"
                        + " for the given ReosourceName. Nested DirectEdit Container are allowed.\n");
        sb.append("${directEdit.end} => returns the End-TAG for DirectEdit.\n");
        sb.append("#########################################\n");

        return sb.toString();
    }
    
    /**
     * Passes a null mode, so the manual-placement branch in editableStart is never taken; output
     * appears only when no provider exists yet.
     */
    public String getEditable() {
        return editableStart(null, null, null);
    }

    /**
     * Returns the editable markup, or an empty string in the online project or for a temporary
     * file URI. The tag action runs when no provider is found (first on page) or when a manual
     * mode is requested and the existing provider accepts it.
     */
    private String editableStart(final String provider, final CmsDirectEditMode directEditMode, final String file) {
        final Writer out = new StringWriter();
        final PageContextAdapter pageContext = new PageContextAdapter(getRequest(), getResponse(), out);
        boolean firstOnPage, manualPlacement;

        if (LOG.isDebugEnabled()) {
            LOG.debug("isCmsOnlineRequest: " + CmsFlexController.isCmsOnlineRequest(getRequest()));
            LOG.debug("isTemporaryFileName: " + CmsResource.isTemporaryFileName(getCmsObject().getRequestContext().getUri()));
        }

        if (!CmsFlexController.isCmsOnlineRequest(getRequest())
                && !CmsResource.isTemporaryFileName(getCmsObject().getRequestContext().getUri())) {
            // if not online mode, manual button placement might have been configured

            final I_CmsDirectEditProvider eb = getDirectEditProvider(pageContext);

            firstOnPage = eb == null;

            if (LOG.isDebugEnabled()) {
                LOG.debug("firstOnPage: " + firstOnPage);
            }

            manualPlacement = false;
            // Manual placement needs an existing provider that reports itself as manual for this
            // mode.
            if (directEditMode == CmsDirectEditMode.MANUAL) { // Check if direct edit buttons should be placed manually at this
                // position
                if (!firstOnPage) {
                    if (eb != null && eb.isManual(directEditMode)) {
                        manualPlacement = true;
                        editableTagAction(pageContext, provider, directEditMode, file);
                    }
                }
            }
        } else {
            firstOnPage = false;
            manualPlacement = false;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("firstOnPage: " + firstOnPage);
            LOG.debug("manualPlacement: " + manualPlacement);
        }

        if (firstOnPage || manualPlacement) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("pageContext: " + pageContext);
                LOG.debug("provider: " + provider);
                LOG.debug("directEditMode: " + directEditMode);
                LOG.debug("file: " + file);
            }
            editableTagAction(pageContext, provider, directEditMode, file);
        }

        return out.toString();
    }

    /**
     * Start a DirectEdit Box for Single Fields of XML-Page-Elements.
     * 
     * @param element
     *            The element.
     */
    public String start(final String element) {
        // The counter rises before the limit check so that the matching getEnd can still lower it.
        // Example: at depth 10, an eleventh start makes it 11, returns "" and touches no array
        // slot, whose index 10 would be out of range.
        directStart++;
        if (reachedMaxNestedDirectEditProviders()) {
            return "";
        }
        // Clears a flag left by an earlier box at the same depth before deciding anew.
        setDirectEditOpen(false);

        final String resourceName = getCmsObject().getRequestContext().getUri();

        final Writer out = new StringWriter();
        final PageContextAdapter pageContext = new PageContextAdapter(getRequest(), getResponse(), out);
        LOG.debug("start(element) ");
        // Unlike the other start variants this one keeps the current provider and does not renew
        // it, so its getEnd finds an empty saved slot.
        if (startDirectEdit(pageContext, new CmsDirectEditParams(resourceName, element))) {
            LOG.debug("Set DirectEditOpen to true.");
            setDirectEditOpen(true);
        }
        return out.toString();
    }

    /**
     * Start a DirectEdit Box for Single Fields of an XML-Content Projekt.
     * 
     * @param resourceName
     *            The Name of the Ressource.
     */
    public String startXmlContent(final String resourceName) {
        directStart++;
        if (reachedMaxNestedDirectEditProviders()) {
            return "";
        }
        setDirectEditOpen(false);

        final CmsDirectEditButtonSelection directEditButtons = CmsDirectEditButtonSelection.EDIT;
        final CmsDirectEditMode directEditMode = CmsDirectEditMode.valueOf(null);

        final Writer out = new StringWriter();
        final PageContextAdapter pageContext = new PageContextAdapter(getRequest(), getResponse(), out);
        // Renewing first makes the box open with a fresh provider of its own; getEnd restores the
        // saved one afterwards.
        renewDirectEditProvider(pageContext);
        LOG.debug("startXmlContent() ");
        if (startDirectEdit(pageContext,
                new CmsDirectEditParams(resourceName, directEditButtons, directEditMode, null))) {
            LOG.debug("Set DirectEditOpen to true.");
            setDirectEditOpen(true);
        }
        return out.toString();
    }

    /**
     * Start the DirectEdit Box.
     */
    public String getStart() {
        directStart++;
        if (reachedMaxNestedDirectEditProviders()) {
            return "";
        }
        setDirectEditOpen(false);
        final String resourceName = getCmsObject().getRequestContext().getUri();
        final CmsDirectEditButtonSelection directEditButtons = CmsDirectEditButtonSelection.EDIT;
        final CmsDirectEditMode directEditMode = CmsDirectEditMode.valueOf(null);

        final Writer out = new StringWriter();
        final PageContextAdapter pageContext = new PageContextAdapter(getRequest(), getResponse(), out);
        renewDirectEditProvider(pageContext);
        LOG.debug("start() ");
        if (startDirectEdit(pageContext,
                new CmsDirectEditParams(resourceName, directEditButtons, directEditMode, null))) {
            LOG.debug("Set DirectEditOpen to true.");
            setDirectEditOpen(true);
        }
        return out.toString();
    }

    /**
     * End the DirectEdit Box.
     */
    public String getEnd() {
        final Writer out = new StringWriter();
        // An end without a matching start would read slot -1, so it is rejected outright.
        if (directStart <= 0) {
            throw new IllegalStateException(
                    "${directEdit.end} is called to often. There are not enough directEdit starts.");
        }
        LOG.debug("directEdit.end! directStart: " + directStart);
        // Beyond the nesting limit only the counter drops; a box that never opened only gets the
        // outer box's provider back.
        if (isNestedDirectEditBoxesInRange()) {
            final PageContextAdapter pageContext = new PageContextAdapter(getRequest(), getResponse(), out);
            if (isDirectEditOpen()) {
                endDirectEdit(pageContext);
                LOG.debug("Set DirectEditOpen to false.");
                setDirectEditOpen(false);
            }
            restoreDirectEditProvider(pageContext);
        }
        // The decrement comes last because the open flag and provider slot are indexed by
        // directStart - 1 and must still point at the box being closed.
        directStart--;
        return out.toString();
    }

    private boolean isDirectEditOpen() {
        // Only valid while directStart is between 1 and MAX_NESTED_DIRECTEDIT_BOXES; callers check
        // this first.
        return directEditOpen[directStart - 1];
    }

    private void setDirectEditOpen(final boolean newDirectEditOpen) {
        directEditOpen[directStart - 1] = newDirectEditOpen;
    }

    /**
     * Saves the current provider in this depth's slot, removes the request attribute and calls
     * getEditable, which then counts as first on page and sets up a new provider. The markup
     * getEditable returns is discarded here.
     */
    private void renewDirectEditProvider(final PageContext pageContext) {
        if (isNestedDirectEditBoxesInRange()) {
            final I_CmsDirectEditProvider provider = CmsJspTagEditable.getDirectEditProvider(pageContext);
            directEditProviders[directStart - 1] = provider;
            getRequest().removeAttribute(I_CmsDirectEditProvider.ATTRIBUTE_DIRECT_EDIT_PROVIDER);
            getEditable();
        }
    }

    private void restoreDirectEditProvider(final PageContext pageContext) {
        if (isNestedDirectEditBoxesInRange()) {
            final I_CmsDirectEditProvider provider = directEditProviders[directStart - 1];
            // Empty when this depth did not renew its provider, such as after start(element); the
            // request attribute is then left as it is.
            if (provider != null) {
                getRequest().setAttribute(I_CmsDirectEditProvider.ATTRIBUTE_DIRECT_EDIT_PROVIDER, provider);
                directEditProviders[directStart - 1] = null;
            }
        }
    }

    private boolean isNestedDirectEditBoxesInRange() {
        return directStart > 0 && directStart <= MAX_NESTED_DIRECTEDIT_BOXES;
    }

    private boolean reachedMaxNestedDirectEditProviders() {
        // The warning is logged on every start beyond the limit, not just the first.
        if (directStart > MAX_NESTED_DIRECTEDIT_BOXES) {
            LOG.warn("Reached max nested DirectEdit Boxes: " + MAX_NESTED_DIRECTEDIT_BOXES);
            return true;
        }
        return false;
    }

    private I_CmsDirectEditProvider getDirectEditProvider(final PageContextAdapter pageContext) {
        return CmsJspTagEditable.getDirectEditProvider(pageContext);
    }

    private void editableTagAction(final PageContextAdapter pageContext, final String provider,
            final CmsDirectEditMode directEditMode, final String file) {
        try {
            // Checked JspExceptions are rethrown unchecked because these methods are reached from
            // template getters that declare no checked exceptions.
            CmsJspTagEditable.editableTagAction(pageContext, provider, directEditMode, file);
        } catch (final JspException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean startDirectEdit(final PageContext context, final CmsDirectEditParams params) {
        try {
            return CmsJspTagEditable.startDirectEdit(context, params);
        } catch (final JspException e) {
            throw new RuntimeException(e);
        }
    }

    private static void endDirectEdit(final PageContext context) {
        try {
            CmsJspTagEditable.endDirectEdit(context);
        } catch (final JspException e) {
            throw new RuntimeException(e);
        }
    }
}
