/*
 * Checks that one numeric lookup gives the same text through a Velocity template and through a JSP
 * expression-language evaluation, and that two CmsXmlTemplateContentLoader instances are equal and
 * share a hash code. A single static VelocityEngine is configured once to load templates only from
 * the in-memory string repository. The Velocity test stores its template text there under a fixed
 * name, fetches it back through the engine and merges it into a StringWriter. Both template tests
 * take their variables from getTestContext, where one lazily filled map answers keys 1 and 321
 * whatever their boxed numeric type.
 */
package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.testing.servlet.ExpressionLanguageUtil;
import at.talvitor.opencms.modules.commons.LazyMapUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.collections.Transformer;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.CommonsLogLogChute;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;
import org.opencms.main.CmsLog;

/**
 * Test the Template Engine JSP and Velocity.
 */
public class TestTemplateEngine extends TestCase {

	private static final Log LOG = CmsLog.getLog(TestTemplateEngine.class);
	/**
	 * Shared by every test in the class and initialized exactly once by the static block, so all
	 * merges run against the same configured runtime.
	 */
	private static final VelocityEngine VELOCITY_ENGINE = new VelocityEngine();
	static {
		initVelocityEngine();
	}

	private static void initVelocityEngine() {
		// With "string" as the only loader, getTemplate resolves names solely against
		// StringResourceLoader's repository, which createVelocityTemplate fills.
		VELOCITY_ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADER, "string");
		VELOCITY_ENGINE.addProperty("string.resource.loader.class", StringResourceLoader.class.getName());
		VELOCITY_ENGINE.addProperty("string.resource.loader.modificationCheckInterval", "1");
		// Routes Velocity's own log output through Commons Logging instead of a separate log file.
		VELOCITY_ENGINE.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, CommonsLogLogChute.class.getName());
		try {
			VELOCITY_ENGINE.init();
		} catch (Exception e) {
			// Wrapping in an unchecked exception lets the static initializer propagate the
			// failure, so the class fails to load rather than running tests against an
			// uninitialized engine.
			throw new RuntimeException("Error init VelocityEngine: " + e.getMessage(), e);
		}
	}

	/**
	 * @throws Exception e.
	 */
	public void testTemplateEngineVelocity() throws Exception {
		LOG.debug("testTemplateEngineVelocity");
		// Velocity passes the literal 321 to Map.get as a boxed integer, so the map behind the
		// name must answer that key type too.
		String myTemplate = "${mapWithLongAsKey.get(321)}/${mapWithIntegerAsKey.get(321)}";
		Map<String, Object> rootContext = getTestContext();

		VelocityContext context = new VelocityContext();
		// Copies every context entry into the Velocity context; both names refer to the same map
		// instance.
		for (Map.Entry<String, Object> entry : rootContext.entrySet()) {
			LOG.debug("add: " + entry.getKey() + " / " + entry.getValue());
			context.put(entry.getKey(), entry.getValue());
		}
		//Merge velocity
		String parsedContent = velocityMerge(myTemplate, context);
		// Both expressions reach case 321 of the transformer, giving "Hallo 321 World" on each
		// side of the slash.
		assertEquals("Hallo 321 World/Hallo 321 World", parsedContent);
	}

	public void testTemplateEngineJsp() throws Exception {
		LOG.debug("testTemplateEngineJsp");
		// In JSP EL an integer literal used as a map index is a Long, the opposite key type from
		// the Velocity test.
		String myTemplate = "${mapWithLongAsKey[321]}/${mapWithIntegerAsKey[321]}";
		Map<String, Object> context = getTestContext();
		String parseContent = ExpressionLanguageUtil.evaluateExpressionLanguage(myTemplate, context);
		assertEquals("Hallo 321 World/Hallo 321 World", parseContent);
	}
	
	public void testCmsXmlTemplatecontentLoaderEquals() throws Exception {
		LOG.debug("testCmsXmlTemplatecontentLoaderEquals");
		assertTrue(new CmsXmlTemplateContentLoader().equals(new CmsXmlTemplateContentLoader()));
		assertEquals(new CmsXmlTemplateContentLoader().hashCode(), new CmsXmlTemplateContentLoader().hashCode());
	}
	
	@SuppressWarnings("unchecked")
	private String velocityMerge(String myTemplate, VelocityContext context) throws IOException, Exception {
		// Closing a StringWriter has no effect on its buffer, so toString after the finally block
		// still returns the merged text.
		Writer out = new StringWriter();
		try {
			createVelocityTemplate(myTemplate).merge(context, out);
		} finally {
			IOUtils.closeQuietly(out);
		}
		String parseContent = out.toString();
		return parseContent;
	}

	private Template createVelocityTemplate(String myTemplate) throws Exception {
		// Each call overwrites the text stored under "myTemplate" in the loader's default
		// repository before the engine looks it up.
		StringResourceRepository repo = StringResourceLoader.getRepository();
		repo.putStringResource("myTemplate", myTemplate);
		Template template = VELOCITY_ENGINE.getTemplate("myTemplate");
		return template;
	}

	/**
	 * Builds two maps whose transformers compare keys with equals against one boxed type each; for
	 * example the Integer 321 from Velocity fails equals(321l) and yields "Not Supported value:
	 * 321".
	 */
	private Map<String, Object> getTestContextWhoDontWork() {
		Map<String, Object> result = new HashMap<String, Object>();
		Transformer transformerWithLongAsKey = new Transformer() {
			public Object transform(Object obj) {
				if (obj == null) {
					return null;
				} else if (obj.equals(1l)){
					return "Hello World 1";
				} else if (obj.equals(321l)){
					return "Hallo 321 World";
				} else {
					return "Not Supported value: " + obj;
				} 
			}
		};
		Map<Long, String> mapWithLongAsKey = LazyMapUtil.decorate(new HashMap<Long, String>(), transformerWithLongAsKey);
		result.put("mapWithLongAsKey", mapWithLongAsKey);

		Transformer transformerWithIntegerAsKey = new Transformer() {
			public Object transform(Object obj) {
				if (obj == null) {
					return null;
				} else if (obj.equals(1)){
					return "Hello World 1";
				} else if (obj.equals(321)){
					return "Hallo 321 World";
				} else {
					return "Not Supported value: " + obj;
				} 
			}
		};
		Map<Integer, String> mapWithIntegerAsKey = LazyMapUtil.decorate(new HashMap<Integer, String>(), transformerWithIntegerAsKey);
		result.put("mapWithIntegerAsKey", mapWithIntegerAsKey);

		return result;
	}

	/**
	 * @return context for the test; both keys share one map that accepts any numeric key.
	 */
	private Map<String, Object> getTestContext() {
		Map<String, Object> result = new HashMap<String, Object>();
		
		Transformer transformer = new Transformer() {
			public Object transform(Object obj) {
				if (obj == null) {
					return null;
				} 
				// Reducing the key to an int lets Integer 321 and Long 321 both reach case 321; a
				// key of 5 would return "Not Supported value: 5".
				int intKey = LazyMapUtil.getInteger(obj);
				switch (intKey) {
					case 1: 		return "Hello World 1";
					case 321: 		return "Hallo 321 World";
					default: 		return "Not Supported value: " + obj;					
				}
			}
		};
		Map<Object, String> mapWithObjectAsKey = LazyMapUtil.decorate(new HashMap<Object, String>(), transformer);
		// Both names point at one map, so each test's two expressions read the same lookups.
		result.put("mapWithLongAsKey", mapWithObjectAsKey);
		result.put("mapWithIntegerAsKey", mapWithObjectAsKey);
		return result;
	}
}
