/*
 * Builds multi-line log messages for rendering failures, naming the exception, the current page
 * URI and, when known, the current element URI. Each public method creates one StringBuilder,
 * chooses how the element URI is found, and passes both to a private formatter that appends lines
 * and logs the result. Request-based variants look the element URI up through the Flex controller
 * only when info logging is on; String variants take it as given. Unknown exceptions go to error
 * with their stack trace, and XML and not-found exceptions go to warn.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.flex.CmsFlexController;
import org.opencms.xml.CmsXmlException;

public final class LoggingHelper {
	/**
	 * Supplies the element URI when the message reaches that line, which lets the request-based
	 * lookup write its own failure note into the message.
	 */
	private static interface GetElementUri {
		public String getElementUri();
	}

	/**
	 * Shares the caller's StringBuilder, so a broken lookup chain is recorded in the same log
	 * entry.
	 */
	private static class GetElementUriByRequest implements GetElementUri {
		private HttpServletRequest request;
		private StringBuilder message;

		public GetElementUriByRequest(final StringBuilder message, final HttpServletRequest request) {
			this.request = request;
			this.message = message;
		}

		@Override
		public String getElementUri() {
			// Each missing link (request, controller or current request) appends one marker such
			// as "controller == NULL" plus a newline and returns null, so addElementUri then adds
			// nothing.
			if (request != null) {
				final CmsFlexController controller = CmsFlexController.getController(request);
				if (controller != null) {
					if (controller.getCurrentRequest() != null) {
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
			message.append("\n");
			return null;
		}
	}

	private static class GetElementUriStatic implements GetElementUri {
		private String elementUri;

		public GetElementUriStatic(final String elementUri) {
			this.elementUri = elementUri;
		}

		@Override
		public String getElementUri() {
			return elementUri;
		}
	}

	private static final Log LOG = LogFactory.getLog(LoggingHelper.class);

	private LoggingHelper() {
	}

	public static void logUnknownException(final CmsObject cms, final Exception e,
			final HttpServletRequest request) {
		// The same builder goes to both the lookup and the formatter; with info logging off, the
		// lookup is skipped and the element line is omitted.
		StringBuilder message = new StringBuilder();
		if (LOG.isInfoEnabled())
			logUnknownException(message, cms, e, new GetElementUriByRequest(message, request));
		else logUnknownException(message, cms, e, null);
	}

	public static void logUnknownException(final CmsObject cms, final Exception e,
			final String elementUri) {
		StringBuilder message = new StringBuilder();
		// The element URI is used as given, and a null value just leaves out the element line.
		logUnknownException(message, cms, e, new GetElementUriStatic(elementUri));
	}

	public static void logCmsXmlException(final CmsObject cms, final CmsXmlException e,
			final HttpServletRequest request, final String file) {
		StringBuilder message = new StringBuilder();
		if (LOG.isInfoEnabled())
			logCmsXmlException(message, cms, e, new GetElementUriByRequest(message, request), file);
		else logCmsXmlException(message, cms, e, null, file);
	}

	public static void logCmsXmlException(final CmsObject cms, final CmsXmlException e,
			final String elementUri, final String file) {
		StringBuilder message = new StringBuilder();
		logCmsXmlException(message, cms, e, new GetElementUriStatic(elementUri), file);
	}

	private static void logUnknownException(final StringBuilder message, final CmsObject cms,
			final Exception e, final GetElementUri elementUri) {
		// Example message: "UnknownException: boom", then "The current Page is:
		// /index.html", then "The current Element-File is: /elem.jsp", each ending in a newline.
		message.append("UnknownException: ");
		message.append(e.getMessage());
		message.append("\n");
		addPageUri(message, cms);
		if (elementUri != null) {
			// Runs after addPageUri, so any lookup marker lands after the page line.
			addElementUri(message, elementUri.getElementUri());
		}

		LOG.error(message.toString(), e);
	}

	private static void logCmsXmlException(final StringBuilder message, final CmsObject cms,
			final CmsXmlException e, final GetElementUri elementUri, final String file) {
		message.append("CmsXmlException:\n");
		message.append("Cannot parse Resource:       ");
		message.append(file);
		message.append("\n");
		message.append(e.getMessage());
		message.append("\n");
		addPageUri(message, cms);
		if (elementUri != null) {
			addElementUri(message, elementUri.getElementUri());
		}
		// Logged at warn without the stack trace; the trace is logged separately, and only when
		// debug is on.
		LOG.warn(message.toString());
		if (LOG.isDebugEnabled()) {
			LOG.debug("EXCEPTION: " + e.getMessage(), e);
		}
	}

	public static void logCmsVfsResourceNotFoundException(final CmsObject cms,
			final CmsVfsResourceNotFoundException e, final HttpServletRequest request,
			final String file) {
		StringBuilder message = new StringBuilder();
		if (LOG.isInfoEnabled())
			logCmsVfsResourceNotFoundException(message, cms, e, new GetElementUriByRequest(message,
					request), file);
		else logCmsVfsResourceNotFoundException(message, cms, e, null, file);
	}

	public static void logCmsVfsResourceNotFoundException(final CmsObject cms,
			final CmsVfsResourceNotFoundException e, final String elementUri, final String file) {
		StringBuilder message = new StringBuilder();
		logCmsVfsResourceNotFoundException(message, cms, e, new GetElementUriStatic(elementUri), file);
	}

	private static void logCmsVfsResourceNotFoundException(final StringBuilder message,
			final CmsObject cms, final CmsVfsResourceNotFoundException e, final GetElementUri elementUri,
			final String file) {
		// Unlike the XML variant, the exception message is left out of the warn text and appears
		// only in the debug line.
		message.append("CmsVfsResourceNotFoundException:\n");
		message.append("Cannot find Resource:        ");
		message.append(file);
		message.append("\n");
		addPageUri(message, cms);
		if (elementUri != null) {
			addElementUri(message, elementUri.getElementUri());
		}
		LOG.warn(message.toString());
		if (LOG.isDebugEnabled()) {
			LOG.debug("EXCEPTION: " + e.getMessage(), e);
		}
	}

	private static void addElementUri(final StringBuilder message, final String elementUri) {
		if (elementUri != null) {
			message.append("The current Element-File is: ");
			message.append(elementUri);
			message.append("\n");
		}
	}

	/**
	 * A missing CmsObject or request context is written as a marker line instead of being
	 * dereferenced, so building the message does not fail on these nulls.
	 */
	private static void addPageUri(final StringBuilder message, final CmsObject cms) {
		if (cms != null) {
			if (cms.getRequestContext() != null) {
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
}
