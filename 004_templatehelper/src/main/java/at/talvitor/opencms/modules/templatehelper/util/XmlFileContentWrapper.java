package at.talvitor.opencms.modules.templatehelper.util;

import at.talvitor.opencms.modules.velocity.CmsVelocity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.xml.CmsXmlContentDefinition;

public class XmlFileContentWrapper {

	private final CmsObject cms;
	private final Map<String, Object> content;
	private final Locale locale;

	/**
	 * Create an Wrapper for easier access of content in velocity.<br>
	 * <br>
	 * 
	 * @param cms
	 * @param cmsFile
	 * @param locale
	 */
	public XmlFileContentWrapper(CmsObject cms, CmsFile cmsFile, Locale locale) {
		this.cms = cms;
		this.locale = locale;
		CmsContentController cmsCtrl = CmsContentController.createController(cms);
		// The map holds only the values of the given locale.
		content = XmlContentTypsUtil.getXmlContentLocalAsMap(cmsCtrl, cmsFile, locale);
	}

	/**
	 * Create an Wrapper for easier access of content in velocity.
	 * 
	 * @param cms
	 * @param content
	 * @param locale
	 */
	private XmlFileContentWrapper(CmsObject cms, Map<String, Object> content, Locale locale) {
		// The map is kept as given, not copied.
		this.cms = cms;
		this.locale = locale;
		this.content = content;
	}

	/**
	 * Uses a Velocity Syntax for evaluation and must return an Node<br>
	 * <br>
	 * If you need an String or Boolean use the generic get-Method!<br>
	 * If the Object is from Type List use the {@link #getList(String)} Method!
	 * 
	 * @see {@link #get(String)}
	 * @see {@link #getList(String)}
	 * @param vtl
	 *            <br>
	 *            vtl-Syntax
	 * @return {@link XmlFileContentWrapper} or ClassCastException if Type don't match
	 */
	public XmlFileContentWrapper getNode(String vtl) throws ClassCastException {
		Object result = evaluate(vtl);
		// Non-map results are returned as String, Date, Boolean or List, so the cast throws for
		// them.
		return (XmlFileContentWrapper) getObjectInternal(result);
	}

	/**
	 * Uses a Velocity Syntax for evaluation and must return an String<br>
	 * <br>
	 * If you need an Node or Boolean use the generic get-Method!<br>
	 * If the Object is from Type List use the {@link #getList(String)} Method!
	 * 
	 * @see {@link #get(String)}
	 * @see {@link #getNode(String)}
	 * @param vtl
	 *            <br>
	 *            vtl-Syntax
	 * @return String or ClassCastException if Type don't match
	 */
	public String getString(String vtl) throws ClassCastException {
		Object result = evaluate(vtl);
		return (String) getObjectInternal(result);
	}

	/**
	 * Uses a Velocity Syntax for evaluation and must return an Boolean<br>
	 * <br>
	 * If you need an Node or String use the generic get-Method!<br>
	 * If the Object is from Type List use the @link {@link #getList(String)} Method!
	 * 
	 * @see {@link #get(String)}
	 * @see {@link #getNode(String)}
	 * @param vtl
	 *            <br>
	 *            vtl-Syntax
	 * @return Boolean or ClassCastException if Type don'n match
	 */
	public Boolean getBoolean(String vtl) throws ClassCastException {
		Object result = evaluate(vtl);
		return (Boolean) getObjectInternal(result);
	}

	/**
	 * Uses a Velocity Syntax for evaluation and must return an Date<br>
	 * <br>
	 * If you need an Node or String use the generic get-Method!<br>
	 * If the Object is from Type List use the @link {@link #getList(String)} Method!
	 * 
	 * @see {@link #get(String)}
	 * @see {@link #getNode(String)}
	 * @param vtl
	 *            <br>
	 *            vtl-Syntax
	 * @return Date or ClassCastException if Type don'n match
	 */
	public Date getDate(String vtl) throws ClassCastException {
		Object result = evaluate(vtl);
		return (Date) getObjectInternal(result);
	}

	/**
	 * Uses a Velocity Syntax for evaluation and must return an List<br>
	 * <br>
	 * If the result is null an empty List is returned.<br>
	 * If the Object is a Node, you don't get the Node but it's a new {@link XmlFileContentWrapper}<br>
	 * If you need Nodes, Strings or Booleans use the generic get-Method!
	 * 
	 * @see {@link #get(String)}
	 * @see {@link #getNode(String)}
	 * @see {@link #getString(String)}
	 * @see {@link #getBoolean(String)}
	 * @param vtl
	 *            <br>
	 *            vtl-Syntax
	 * @return List<Object> or ClassCastException if Type dont match
	 */
	public <T> List<T> getList(String vtl) throws ClassCastException {
		Object result = evaluate(vtl);
		if (result == null) {
			// A null result yields an immutable empty list, so callers can iterate without a null
			// check but must not add to it.
			return Collections.emptyList();
		} else if (result instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> resultList = (List<Object>) result;
			// The returned list is a new ArrayList holding converted elements, not the list from
			// the content map.
			return getListInternal(resultList);
		}
		// The result cannot be null here; the message names the actual type for template
		// debugging.
		throw new ClassCastException(String.format("Wrong Typ! Expected List for '%s' but was: '%s'", //
				vtl, result.getClass().getName()));
	}

	/**
	 * Tries to find an Element directly in this Map.<br>
	 * <br>
	 * It can also return a List Object, you have to Cast it manually<br>
	 * 
	 * @param directElement
	 *            <br>
	 *            like: informationen/name
	 * @return Object or ClassCastException if Type don't match, a List of wrapped Objects if it is an List
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String directElement) {
		// A direct key lookup without Velocity; the key is used literally, e.g.
		// "informationen/name".
		Object result = content.get(directElement);
		return (T) getObjectInternal(result);
	}

	/**
	 * Iterate through each element of the List and Cast the objects for same behavior.<br>
	 * 
	 * @param resultList
	 * @return List of evaluated Objects
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> getListInternal(List<?> resultList) {
		List<T> newResultList = new ArrayList<T>();
		for (Object object : resultList) {
			T resultObject = (T) getObjectInternal(object);
			newResultList.add(resultObject);
		}
		return newResultList;
	}

	/**
	 * Cast objects directly because it can't be encoded or wrapped<br>
	 * <br>
	 * This Objects are:<br>
	 * &nbsp;&nbsp;Date<br>
	 * &nbsp;&nbsp;Boolean<br>
	 * <br>
	 * All other Objects are returned as String.<br>
	 * 
	 * @param object
	 * @return System-Type Object or a wrapped Object ({@link XmlFileContentWrapper} or {@link List})
	 */
	@SuppressWarnings("unchecked")
	private <T> T getObjectInternal(Object object) {
		// Null passes through, so the typed getters return null rather than throw for missing
		// values.
		if (object == null) {
			return null;
		}
		T resultObject;
		if (object instanceof List) {
			List<?> resultList = (List<?>) object;
			// Lists are converted element by element, so maps inside lists also arrive wrapped.
			resultObject = (T) getListInternal(resultList);
		} else if (object instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) object;
			// Nested maps become new wrappers sharing this cms and locale; each access builds a
			// new instance, so identity differs between calls.
			resultObject = (T) new XmlFileContentWrapper(cms, map, locale);
		} else if (object instanceof Date) {
			resultObject = (T) object;
		} else if (object instanceof Boolean) {
			resultObject = (T) object;
		} else {
			// Every type not listed above, numbers included, comes back as its toString(), so
			// getString also works for numeric values.
			resultObject = (T) object.toString();
		}
		return resultObject;
	}

	public CmsObject getCms() {
		return cms;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Uses a Velocity Syntax for evaluation and returns its result as it is, e.g. a CmsResource.
	 *
	 * @param vtl
	 *            vtl-Syntax
	 * @return the result, or null
	 */
	public Object getObject(String vtl) {
		return evaluate(vtl);
	}

	public CmsXmlContentDefinition getXmlContentDefinition() {
		// Only a NestedContentMap carries the definition; any other map gives null.
		if (content instanceof NestedContentMap) {
			NestedContentMap nestedContentMap = (NestedContentMap) content;
			return nestedContentMap.getXmlContentDefinition();
		}
		return null;
	}

	public CmsResource getCmsResource() {
		// As above, any other map gives null.
		if (content instanceof NestedContentMap) {
			NestedContentMap nestedContentMap = (NestedContentMap) content;
			return nestedContentMap.getCmsResource();
		}
		return null;
	}

	/**
	 * The real evaluation method is invoked in Velocity by the syntax:<br>
	 * <br>
	 * #set( $result = path.from.source.value )<br>
	 * <br>
	 * It will evaluate the content and return the result as an Object<br>
	 * <br>
	 * 
	 * @param syntax
	 *            <br>
	 *            path.from.source.value
	 * @return Object
	 */
	private Object evaluate(String syntax) {
		// A fresh context per call means a $result left from an earlier evaluation can never leak
		// in; an unresolved expression returns null.
		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("content", this.content);
		// The expression is wrapped in a #set so Velocity stores its value in $result; expressions
		// must refer to the map as $content.
		String syntaxSetResult = "#set($result=" + syntax + ")";
		CmsVelocity.processString(cms, velocityContext, syntaxSetResult);
		return velocityContext.get("result");
	}
}
