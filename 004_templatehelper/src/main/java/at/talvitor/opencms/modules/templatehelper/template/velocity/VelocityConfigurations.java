/*
 * Renders Velocity templates stored as OpenCms files. A static block sets Velocity up once, at
 * class load, to load templates only from its in-memory string repository. processTemplate reads
 * the file and stores its text under a key qualified by the project name. It then merges the
 * template with the caller's entries plus the shared "fn" helper and returns the output, or null
 * on any error.
 */
package at.talvitor.opencms.modules.templatehelper.template.velocity;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsLog;

public class VelocityConfigurations {

	private static final Log LOG = CmsLog.getLog(VelocityConfigurations.class);

	static {
		try {
			Velocity.setProperty("resource.loader", "string");
			Velocity.addProperty("string.resource.loader.class", StringResourceLoader.class.getName());
			// With a one-second check interval, text stored again under the same key is picked up
			// instead of an older parsed copy staying in use.
			Velocity.addProperty("string.resource.loader.modificationCheckInterval", "1");
			Velocity.init();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public static String processTemplate(CmsObject cms, Map<String, Object> rootContext, String projectName, String templateResourceRootName) {
		try {
			String encoding = cms.getRequestContext().getEncoding();
			// The name may be a root path; readFile gets it site-relative, while the repository
			// key is the project name and the unchanged name, so each project keeps its own text.
			byte[] content = cms.readFile(cms.getRequestContext().removeSiteRoot(templateResourceRootName)).getContents();
			String templateText = new String(content, encoding);
			StringResourceRepository repo = StringResourceLoader.getRepository();
			String templateKey = projectName + ":" + templateResourceRootName;
			repo.putStringResource(templateKey, templateText);
			Template template = Velocity.getTemplate(templateKey);

			if (template == null) {
				LOG.warn("template == null");
				return null;
			}

			VelocityContext context = new VelocityContext();
			for (Map.Entry<String, Object> entry : rootContext.entrySet()) {
				context.put(entry.getKey(), entry.getValue());
			}
			// Put after the caller's entries, so a caller entry named "fn" is replaced.
			context.put("fn", VelocityFunctions.getInstance());
			Writer out = new StringWriter();
			try {
				template.merge(context, out);
			} finally {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			// Closing a StringWriter has no effect, so its text can still be read here.
			return out.toString();
		} catch (Exception e) {
			LOG.warn("Exception: " + e.getMessage(), e);
			return null;
		}
	}
}
