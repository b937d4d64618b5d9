/*
 * Searches an XML content tree depth-first for nested contents whose content handler implements a
 * given interface, collecting matches in document order. The form configuration, the input fields
 * and the transport handler factories are all found this way. Transport handlers are built from
 * each factory match with the request and a shared SubmitResult, so they can only be requested
 * once input processing has produced that result.
 */
package at.talvitor.opencms.modules.formgenerator;

import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.xml.CmsXmlContentDefinition;
import org.opencms.xml.types.I_CmsXmlSchemaType;

public class FormGeneratorHelper {
	
	private static final Log LOG = LogFactory.getLog(FormGeneratorHelper.class);
	
	private HttpServletRequest request;	
	private Map<String, Object> content;	
	
	public FormGeneratorHelper(HttpServletRequest request, Map<String, Object> content) {
		this.request = request;
		this.content = content;
	}
	
	public NestedContentMap getFormConfig() {
	  List<NestedContentMap> nestedContentList = this.getNestedContentByHandler(FormConfigHandler.class);
	  if(nestedContentList.size() > 0) {
	    if(nestedContentList.size() > 1) {
	      // The cast holds because a non-empty result is only possible when content is a
	      // NestedContentMap; only the first match is used.
	      NestedContentMap nestedContent = (NestedContentMap)this.content;
	      LOG.warn("Found more than one FormConfigHandler in the current Resource with the schema: " + nestedContent.getXmlContentDefinition().getSchemaLocation());
	    }
	    return nestedContentList.get(0);
	  }
	  
	  // Also reached when the content is not a NestedContentMap, since the search then returns an
	  // empty list.
	  throw new IllegalArgumentException("Found no FormConfigHandler in the current resource content.");
	}
	
	public List<NestedContentMap> getInputFields() {
	  return this.getNestedContentByHandler(InputFieldHandler.class);
	}
	
	public List<TransportHandler> getTransportHandlers(SubmitResult submitResult) {
	  List<TransportHandler> transportHandlers = new ArrayList<TransportHandler>();
	  List<NestedContentMap> factories = this.getNestedContentByHandler(TransportHandlerFactory.class);
	  for(NestedContentMap nestedContentMap : factories) {
	    // Each match's content handler is a TransportHandlerFactory, because that is the type the
	    // search tested for.
	    TransportHandlerFactory factory = (TransportHandlerFactory)nestedContentMap.getXmlContentDefinition().getContentHandler();
	    transportHandlers.add(factory.createTransportHandler(this.request, nestedContentMap, submitResult));
	  }
	  
	  return transportHandlers;
	}
	
	private <T> List<NestedContentMap> getNestedContentByHandler(Class<T> handlerClazz) {
	  List<NestedContentMap> extractedNestedContent = new ArrayList<NestedContentMap>();
    if(this.content instanceof NestedContentMap) {
      NestedContentMap nestedContent = (NestedContentMap) this.content;
      this.extractNestedContentByHandler(nestedContent, extractedNestedContent, handlerClazz);
    }
    
    return extractedNestedContent;
	}
	
	private <T> void extractNestedContentByHandler(NestedContentMap nestedContent, List<NestedContentMap> extractedNestedContent, Class<T> handlerClazz) {
	  // A matching node is collected and not searched further, so matches nested inside a match
	  // are never returned.
	  if(handlerClazz.isInstance(nestedContent.getXmlContentDefinition().getContentHandler())) {
      extractedNestedContent.add(nestedContent);
    }
	  else if(this.isTalvitorChoice(nestedContent.getXmlContentDefinition())) {
      // For a choice only the entry under "Value" is searched; other nodes are searched element by
      // element in schema sequence order.
      Object object = nestedContent.get("Value");
      this.extractNestedContentFromObject(object, extractedNestedContent, handlerClazz);
    }
    else {
      List<I_CmsXmlSchemaType> types = nestedContent.getXmlContentDefinition().getTypeSequence();
      for (I_CmsXmlSchemaType xmlSchemaType : types) {
        Object object = nestedContent.get(xmlSchemaType.getName());
        this.extractNestedContentFromObject(object, extractedNestedContent, handlerClazz);
      }
    }
	}
	
	private boolean isTalvitorChoice(CmsXmlContentDefinition xmlContentDefinition) {
	  try {
      // Looked up reflectively because isChoiceType may not exist on the definition class; when it
      // is absent, info is logged and false makes the caller treat the node as an ordinary
      // sequence.
      Method method = xmlContentDefinition.getClass().getMethod("isChoiceType");
      return (Boolean) method.invoke(xmlContentDefinition);
    }
    catch (NoSuchMethodException e) {
      LOG.info("No Talvitor PATCHED version of OpenCms.");
    }
    catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
	  return false;
	}
	
	private <T> void extractNestedContentFromObject(Object object, List<NestedContentMap> extractedNestedContent, Class<T> handlerClazz) {
	  // Values that are neither a NestedContentMap nor a List, such as plain strings or null, end
	  // the search on that branch.
	  if(object instanceof NestedContentMap) {
      this.extractNestedContentByHandler((NestedContentMap)object, extractedNestedContent, handlerClazz);
    }
    else if(object instanceof List) {
      List<?> list = (List<?>)object;
      for(Object listObj : list) {
        this.extractNestedContentFromObject(listObj, extractedNestedContent, handlerClazz);
      }
    }
	}
}
