/*
 * Exposes template helpers under a context name, by default 'velocity': help text for itself and
 * for each ContextObject in the page context, inclusion of further CMS resources, and registration
 * of new context objects while a page renders. Every method reads the page context, CMS object,
 * request and response held by AbstractContextObject, so an instance works only inside the context
 * it was created for. The nested Factory is how configuration or initContextObject builds
 * instances, choosing either the request-based or the CmsObject-only constructor.
 */
package at.talvitor.opencms.modules.velocity.contextobjects;

import at.talvitor.opencms.modules.velocity.AbstractContextObject;
import at.talvitor.opencms.modules.velocity.CmsVelocity;
import at.talvitor.opencms.modules.velocity.ContextObject;
import at.talvitor.opencms.modules.velocity.ContextObjectFactory;
import at.talvitor.opencms.modules.velocity.Messages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;

public class VelocityContextObject extends AbstractContextObject {

	protected VelocityContextObject(VelocityContext pageContext, HttpServletRequest request, HttpServletResponse response) {
		super(pageContext, request, response);
	}
	
	protected VelocityContextObject(VelocityContext pageContext, CmsObject cmsObject) {
		super(pageContext, cmsObject);
	}
	
	private static final Log LOG = LogFactory.getLog(VelocityContextObject.class);

	/**
	 * Stateless factory; the request overload serves HTTP rendering and the CmsObject overload
	 * serves rendering without a servlet request.
	 */
	public static class Factory implements ContextObjectFactory{
		
		public VelocityContextObject create(VelocityContext pageContext, HttpServletRequest request, HttpServletResponse response){
			return new VelocityContextObject(pageContext, request, response);
		}
		
		public VelocityContextObject create(VelocityContext pageContext, CmsObject cmsObject){
			return new VelocityContextObject(pageContext, cmsObject);
		}
		
	}
	
	@Override
	public String getHelp(){
		StringBuilder sb = new StringBuilder();
		sb.append("#########################################\n");
		sb.append("The default context name should be 'velocity':\n");
		sb.append("${velocity.help} => This helptext.\n");
		sb.append("${velocity.helpAll} => helptexts of all available Obejcts in this Velocity Context.\n");
		sb.append("${velocity.include( java.lang.String resourcePath)} => include the given Velocity File (use the current Velocity context).\n");
		sb.append("${velocity.include( java.lang.String resourcePath, java.util.Map params)} => include the given Velocity File wtih the given params (create a new Velocity context).\n");
		sb.append("${velocity.initContextObject( java.lang.String name, java.lang.String factoryClass)} => Initialize a new ContextObject with the given ContextObjectFactory Class and register it into the current context with the given name.\n");
		sb.append("#########################################\n");
		return sb.toString();
	}
	
	public String getHelpAll(){
		// Keys are sorted in their natural order so the output is stable; entries that are not
		// ContextObject instances, such as plain template variables, are skipped.
		Object[] keys = getPageContext().getKeys();
		Arrays.sort(keys);
		StringBuilder sb = new StringBuilder();
		
		for(Object key : keys) {
			Object value = getPageContext().get(key.toString());
			if(value instanceof ContextObject) {
				sb.append("ContextObject '");
				sb.append(key.toString());
				sb.append("': ");
				sb.append(value.getClass().getName());
				sb.append("\n");
				sb.append(((ContextObject) value).getHelp());
			}
		}
		return sb.toString();
	}
	
	public String include(String resourcePath){
		// Passes the caller's own page context, so the included file sees every variable and
		// context object already defined there; the path is made absolute first.
		return CmsVelocity.processCmsResource(getCmsObject(), getPageContext(), getAbsoluteUri(resourcePath), getRequest(), getResponse());
	}
	
	public String include(String resourcePath, Map<String, ?> params){
		// The included file gets a context built from params instead of the caller's page context.
		VelocityContext context = new VelocityContext((Map) params);
		Map<String,String[]> paramsAsStrings = new HashMap<String, String[]>();
		// Each value becomes a String array for CmsVelocity.setParams: null gives one empty
		// string, a String a one-element array, a String[] is passed as is, and anything else
		// gives its class name and hex hash code, e.g. Integer 255 gives "java.lang.Integer@ff".
		for(Map.Entry<String, ?> entry : params.entrySet()){
			if(entry.getValue() == null){
				paramsAsStrings.put(entry.getKey(), new String[]{""});
			} else if(entry.getValue() instanceof String){
				paramsAsStrings.put(entry.getKey(), new String[]{( (String) entry.getValue())});
			} else if(entry.getValue() instanceof String[]){
				paramsAsStrings.put(entry.getKey(), ( (String[]) entry.getValue()));
			} else {
				String stringIdentifier = entry.getValue().getClass().getName() + "@" + Integer.toHexString(entry.getValue().hashCode()); 
				paramsAsStrings.put(entry.getKey(), new String[]{stringIdentifier});
			}
		}
		CmsVelocity.setParams(context, paramsAsStrings);
		return CmsVelocity.processCmsResource(getCmsObject(), context, getAbsoluteUri(resourcePath), getRequest(), getResponse());
	}
	
	public void initContextObject(String name, String factoryClass){
		Object instance = null;
		try{
			// The class needs an accessible no-argument constructor; any failure to load or
			// instantiate it is logged and nothing is registered.
			instance = Class.forName(factoryClass).newInstance();
		} catch(Throwable t) {
			LOG.error(Messages.get().getBundle().key("LOG_VELOCITY_OBJECTFACTORY_INIT_CLASS_INVALID_1", factoryClass),t);
			return;
		}
		// A class that loads but does not implement ContextObjectFactory is only logged; otherwise
		// the new object is put under name, replacing any existing entry with that name.
		if(instance instanceof ContextObjectFactory){
			ContextObjectFactory factory = (ContextObjectFactory) instance;
			getPageContext().put(name, factory.create(getPageContext(), getRequest(), getResponse()));
		} else {
			LOG.error(Messages.get().getBundle().key("INIT_VELOCITY_OBJECTFACTORY_INIT_INVALID_CLASS_1", factoryClass));
		}
	}

}
