/*
 * Builds multi-line log messages for three kinds of failure: unknown exceptions, XML parse errors
 * and missing VFS resources. Each message names the current page URI taken from the CmsObject and,
 * when one can be found, the current element file. Every public entry point creates a
 * StringBuilder and hands it to a private builder together with a GetElementUri strategy. That
 * strategy either asks the Flex controller behind the request or wraps a given URI. Unknown
 * exceptions are logged at error level with their stack trace. The other two are logged at warn
 * level, with the stack trace added only at debug level.
 */
package at.talvitor.opencms.modules.commons;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.flex.CmsFlexController;
import org.opencms.main.CmsLog;
import org.opencms.xml.CmsXmlException;

public class LoggingHelper {

	private static final Log LOG = CmsLog.getLog(LoggingHelper.class);

	/**
	 * log exception with the current page and element information
	 * 
	 * @param cms
	 * @param e
	 * @param request
	 */
	public static void logUnknownException(CmsObject cms, Exception e, HttpServletRequest request)
	{
		StringBuilder message = new StringBuilder();
		// The request-based element lookup runs only when info logging is on; otherwise the
		// message names just the page.
		if(LOG.isInfoEnabled()) {
			// The same builder goes into the lookup, so any reason the element could not be found
			// is written into the message itself.
			logUnknownException(message, cms, e, new GetElementUriByRequest(message, request));
		} else {
			logUnknownException(message, cms, e, null);
		}		
	}

	/**
	 * log exception with the current page and element information
	 * 
	 * @param cms
	 * @param e
	 * @param elementUri
	 */
	public static void logUnknownException(CmsObject cms, Exception e, String elementUri)
	{
		StringBuilder message = new StringBuilder();
		// A static wrapper is used even for a null URI; addElementUri then adds no element line.
		logUnknownException(message, cms, e, new GetElementUriStatic(elementUri));
	}

	/**
	 * log exception with the current page and element information
	 * 
	 * applies the message to StringBuilder message which may include request-specific information
	 * 
	 * @param message
	 * @param cms
	 * @param e
	 * @param elementUri
	 */
	private static void logUnknownException(StringBuilder message, CmsObject cms, Exception e, GetElementUri elementUri)
	{
		message.append("UnknownException: ");
		// A null exception message is appended as the text "null".
		message.append(e.getMessage());
		message.append("\n");

		addPageUri(message, cms);

		// try to get the name of the current element
		if(elementUri != null) {
			// The page line is written before the lookup runs, so lookup diagnostics follow it. A
			// typical result is "UnknownException: x", then the page line, then the element line.
			addElementUri(message, elementUri.getElementUri());
		}
		// Error level with the throwable, so the stack trace is always logged.
		LOG.error(message.toString(), e);
	}

	public static void logCmsXmlException(CmsObject cms, CmsXmlException e, HttpServletRequest request, String file)
	{
		StringBuilder message = new StringBuilder();
		if(LOG.isInfoEnabled()) {
			logCmsXmlException(message, cms, e, new GetElementUriByRequest(message, request), file);
		} else {
			logCmsXmlException(message, cms, e, null, file);
		}		
	}

	public static void logCmsXmlException(CmsObject cms, CmsXmlException e, String elementUri, String file)
	{
		StringBuilder message = new StringBuilder();
		logCmsXmlException(message, cms, e, new GetElementUriStatic(elementUri), file);
	}

	private static void logCmsXmlException(StringBuilder message, CmsObject cms, CmsXmlException e, GetElementUri elementUri, String file)
	{
		message.append("CmsXmlException:\n");
		message.append("Cannot parse Resource:       ");
		message.append(file);
		message.append("\n");
		message.append(e.getMessage());
		message.append("\n");

		addPageUri(message, cms);
		if(elementUri != null) {
			addElementUri(message, elementUri.getElementUri());
		}
		// The warning carries only the message text, without the stack trace.
		LOG.warn(message.toString());
		// The stack trace is logged separately and only at debug level.
		if(LOG.isDebugEnabled()) { LOG.debug("EXCEPTION: " + e.getMessage(), e); }
	}

	public static void logCmsVfsResourceNotFoundException(CmsObject cms, CmsVfsResourceNotFoundException e, HttpServletRequest request, String file)
	{
		StringBuilder message = new StringBuilder();
		if(LOG.isInfoEnabled()) {
			logCmsVfsResourceNotFoundException(message, cms, e, new GetElementUriByRequest(message, request), file);
		} else {
			logCmsVfsResourceNotFoundException(message, cms, e, null, file);
		}		
	}

	public static void logCmsVfsResourceNotFoundException(CmsObject cms, CmsVfsResourceNotFoundException e, String elementUri, String file)
	{
		StringBuilder message = new StringBuilder();
		logCmsVfsResourceNotFoundException(message, cms, e, new GetElementUriStatic(elementUri), file);
	}

	private static void logCmsVfsResourceNotFoundException(StringBuilder message, CmsObject cms, CmsVfsResourceNotFoundException e, GetElementUri elementUri, String file)
	{
		message.append("CmsVfsResourceNotFoundException:\n");
		message.append("Cannot find Resource:        ");
		message.append(file);
		message.append("\n");

		addPageUri(message, cms);
		if(elementUri != null) {
			addElementUri(message, elementUri.getElementUri());
		}
		LOG.warn(message.toString());

		if(LOG.isDebugEnabled()) { LOG.debug("EXCEPTION: " + e.getMessage(), e); }
	}

	/**
	 * Skips null URIs, where GetElementUriByRequest has already written its reason instead.
	 */
	private static void addElementUri(StringBuilder message, String elementUri)
	{
		if(elementUri != null) {
			message.append("The current Element-File is: ");
			message.append(elementUri);
			message.append("\n");
		}
	}

	/**
	 * Always ends with a newline and writes a marker text instead of the URI when cms or its
	 * request context is null.
	 */
	private static void addPageUri(StringBuilder message, CmsObject cms)
	{
		// try to get the current PageUri
		if(cms != null) {
			if(cms.getRequestContext() != null) {
				message.append("The current Page is:         ");
				message.append(cms.getRequestContext().getUri());
			} else {
				message.append("cms.getRequestContext() == NULL");
			}
		} else {
			message.append("cms == NULL");
		}
		message.append("\n");
	}

	private static interface GetElementUri {
		String getElementUri();
	}

	/**
	 * Finds the element URI through the Flex controller attached to the request. On each failed
	 * step it writes a marker into the shared message and returns null.
	 */
	private static class GetElementUriByRequest implements GetElementUri {

		HttpServletRequest request;
		StringBuilder message;

		public GetElementUriByRequest(StringBuilder message, HttpServletRequest request) {
			super();
			this.request = request;
			this.message = message;
		}

		public String getElementUri() {
			if(request != null) {
				CmsFlexController controller = CmsFlexController.getController(request);
				if(controller != null) {
					if(controller.getCurrentRequest() != null) {
						return controller.getCurrentRequest().getElementUri();
					} else {
						message.append("controller.getCurrentRequest() == NULL");
					}
				} else {
					message.append("controller == NULL");
				}
			} else {
				message.append("request == NULL");
			}
			// Terminates whichever diagnostic was appended; only reached on failure.
			message.append("\n");
			return null;
		}
	};

	/**
	 * Returns a URI the caller already knows, with no lookup.
	 */
	private static class GetElementUriStatic implements GetElementUri {

		String elementUri;

		public GetElementUriStatic(String elementUri) {
			super();
			this.elementUri = elementUri;
		}

		public String getElementUri() {
			return elementUri;
		}
	};

}
