/*
 * Holds the CmsObject, request and response for one request, together with lazily built content
 * and property maps that all templates of that request share. createController stores the
 * controller as a request attribute under ATTRIBUTE_NAME and returns the existing one on later
 * calls, so getController and getNewContentCache elsewhere reach the same caches. clear and
 * removeController end that sharing by removing the attribute and dropping the request objects.
 */
package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.templatehelper.transformer.FileContentTransformer;
import at.talvitor.opencms.modules.templatehelper.transformer.PropertyObjectsTransformer;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opencms.file.CmsObject;
import org.opencms.file.CmsProperty;

public class CmsContentController {

	/**
	 * Request attribute key under which the per-request controller is stored and found again.
	 */
	public static final String ATTRIBUTE_NAME = "at.talvitor.opencms.CmsContentController";

	private CmsObject cmsObject;
	private HttpServletRequest request;
	private HttpServletResponse response;

	/**
	 * Built on the first call to getMappedFileContent and kept for this controller's lifetime;
	 * clear() does not reset it.
	 */
	private Map<String, Object> fileContentCache;
	private Map<String, Map<String, CmsProperty>> filePropertyCache;

	/**
	 * A controller built this way has no request, so clear() cannot remove it from any request
	 * attribute.
	 */
	public CmsContentController(final CmsObject cmsObject) {
		this.cmsObject = cmsObject;
	}

	public CmsContentController(final CmsObject cmsObject, final HttpServletRequest request, final HttpServletResponse response) {
		this.cmsObject = cmsObject;
		this.request = request;
		this.response = response;
	}

	/**
	 * Returns null when no controller has been stored on this request.
	 */
	public static CmsContentController getController(final ServletRequest req) {
		return (CmsContentController) req.getAttribute(ATTRIBUTE_NAME);
	}

	public static CmsContentController createController(final CmsObject cmsObject) {
		return new CmsContentController(cmsObject);
	}

	/**
	 * If a controller is already stored, it is returned unchanged and the arguments are ignored.
	 * The CmsObject and response passed first therefore stay in effect for the whole request.
	 */
	public static CmsContentController createController(final CmsObject cmsObject, final HttpServletRequest request, final HttpServletResponse response) {

		CmsContentController controller = (CmsContentController) request.getAttribute(ATTRIBUTE_NAME);
		if(controller == null) {
			controller = new CmsContentController(cmsObject, request, response);
			setController(request, controller);
		}
		return controller;
	}

	public static void removeController(final ServletRequest request) {
		final CmsContentController controller = (CmsContentController) request.getAttribute(ATTRIBUTE_NAME);
		if(controller != null) {
			controller.clear();
		}
	}

	public static void setController(final ServletRequest request, final CmsContentController controller) {
		request.setAttribute(ATTRIBUTE_NAME, controller);
	}

	public CmsObject getCmsObject() {
		return cmsObject;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Liefert ein dynamisches <code>Map</code> mit den XML-Inhalten der Dateien; es wird beim ersten Zugriff erstellt und danach
	 * wiederverwendet.
	 */
	public Map<String, Object> getMappedFileContent() {
		if(fileContentCache == null) {
			fileContentCache = createMappedFileContent();
		}
		return fileContentCache;
	}

	private Map<String, Object> createMappedFileContent() {
		return FileContentTransformer.createMap(this);
	}

	public Map<String, Map<String, CmsProperty>> getMappedFileProperty() {
		if(filePropertyCache == null) {
			filePropertyCache = createMappedProperties();
		}
		return filePropertyCache;
	}

	private Map<String, Map<String, CmsProperty>> createMappedProperties() {
		return PropertyObjectsTransformer.createMap(this);
	}
	
	/**
	 * es wird versucht jeden nicht mehr aktuellen Kontext zu l&ouml;schen
	 */
	public void clear() {
		if(request != null) {
			request.removeAttribute(ATTRIBUTE_NAME);
		}
		request = null;
		response = null;
		cmsObject = null;
	}

}
