package at.talvitor.opencms.testing.velocity.impl;

import at.talvitor.opencms.modules.velocity.ContextObject;
import at.talvitor.opencms.modules.velocity.ContextObjectFactory;
import at.talvitor.opencms.testing.velocity.HelpLinesFormatter;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.CommonsLogLogChute;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

/**
 * Abstract base class for {@link HelpLinesFormatter}s. Initializes the {@link VelocityEngine} and
 * generates the helptext using this.
 * 
 */
public abstract class AbstractHelpLinesFormatter implements HelpLinesFormatter
{

  /**
   * Fixed key under which each formatter briefly stores its template string. All formatters share
   * it, which is why getTemplate locks the repository.
   */
  private static final String HELP_LINES_FORMATTER_NAME = "HelpLinesFormatter";

  /** VelocityEngine instance for merging with internal TemplateString. */
  protected static final VelocityEngine VELOCITY_ENGINE = new VelocityEngine();

  /**
   * Must match the repository name registered with the engine, or getTemplate and the loader would
   * use different repositories.
   */
  private static final String STRING_RESOURCE_REPOSITORY_NAME = "at.talvitor.opencms.testing.velocity.StringResourceRepository";

  /**
   * Init the {@link VelocityEngine}.
   */
  static
  {
    // Runs once per class load. A failure here surfaces as ExceptionInInitializerError and leaves
    // the class unusable.
    initVelocityEngine();
  }

  /**
   * Initializes the VelocityEngine with properties for generating TemplateString.
   */
  private static void initVelocityEngine()
  {
    // Only the string loader is configured, so templates are found only through the repository,
    // never on disk.
    VELOCITY_ENGINE.setProperty("resource.loader", "string");
    VELOCITY_ENGINE.addProperty("string.resource.loader.class", StringResourceLoader.class.getName());
    VELOCITY_ENGINE.addProperty("string.resource.loader.repository.name", STRING_RESOURCE_REPOSITORY_NAME);
    VELOCITY_ENGINE.addProperty("string.resource.loader.modificationCheckInterval", "1");
    VELOCITY_ENGINE.setProperty("runtime.log.logsystem.class", CommonsLogLogChute.class.getName());
    try
    {
      VELOCITY_ENGINE.init();
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error init VelocityEngine: " + e.getMessage(), e);
    }
  }

  /** The help lines. */
  private String[] helpLines;

  /** The factory class. */
  private Class<? extends ContextObjectFactory> factoryClass;

  /** The default prefix. */
  private String defaultPrefix;

  /**
   * Instantiates a new default help lines formatter.
   * 
   * @param helpLines
   *          the help lines
   * @param factoryClass
   *          the factory class
   * @param defaultPrefix
   *          the default prefix
   */
  public AbstractHelpLinesFormatter(final String[] helpLines, final Class<? extends ContextObjectFactory> factoryClass, final String defaultPrefix)
  {
    this.helpLines = helpLines;
    this.factoryClass = factoryClass;
    this.defaultPrefix = defaultPrefix;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFormattedHelpText()
  {
    VelocityContext context = new VelocityContext();
    // The template reaches the help lines, config, prefix and date through $formatter.
    context.put("formatter", this);
    Writer out = new StringWriter();
    try
    {
      getTemplate().merge(context, out);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      // Closing a StringWriter does not affect toString, so the result is still read afterwards.
      IOUtils.closeQuietly(out);
    }
    return out.toString();
  }

  /**
   * Uses the {@link VelocityEngine} to get the Template-String from {@link #getTemplateString()}.
   * 
   * @return the template
   * @throws Exception
   *           the exception
   * @see #getEncoding()
   * @see VelocityEngine#getTemplate(String, String)
   */
  protected Template getTemplate() throws Exception
  {
    Template template = null;

    // The repository is static and shared across threads. The lock keeps put, fetch and remove for
    // the one fixed name together, so one formatter cannot parse another's template string.
    StringResourceRepository repo = StringResourceLoader.getRepository(STRING_RESOURCE_REPOSITORY_NAME);
    synchronized (repo)
    {
      try
      {
        repo.putStringResource(HELP_LINES_FORMATTER_NAME, getTemplateString(), getEncoding());
        // Parsing happens while the string is stored, with the same encoding it was stored with.
        template = VELOCITY_ENGINE.getTemplate(HELP_LINES_FORMATTER_NAME, getEncoding());
      }
      finally
      {
        // Removal in finally leaves the repository empty even when parsing fails, so no stale
        // template remains under the shared name.
        repo.removeStringResource(HELP_LINES_FORMATTER_NAME);
      }
    }

    return template;
  }

  /**
   * Gets the template string.
   * 
   * @return the template string
   */
  public abstract String getTemplateString();

  /**
   * Gets the encoding.
   * 
   * @return the encoding
   */
  @Override
  public String getEncoding()
  {
    // Used both for reading the template and for writing the output file. Subclasses may override
    // it.
    return "UTF-8";
  }

  /**
   * Returns a config xml-sequence to util for {@code opencms-modules.xml}.
   * 
   * @return the config.
   */
  public String getConfig()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<opencms>\n");
    sb.append("  <velocity>\n");
    sb.append("    <velocity-context-objects>\n");
    sb.append("      [...]\n");
    sb.append("      <velocity-context-object\n");
    sb.append("        name=\"");
    sb.append(getDefaultPrefix());
    sb.append("\"\n");
    sb.append("        factory-class=\"");
    sb.append(getFactoryClass().getName());
    sb.append("\" />\n");
    sb.append("    </velocity-context-objects>\n");
    sb.append("  </velocity>\n");
    sb.append("</opencms>\n");
    return sb.toString();
  }

  /**
   * Gets the help lines.
   * 
   * @return the helpLines
   */
  public String[] getHelpLines()
  {
    return helpLines;
  }

  /**
   * Gets the factory class of the {@link ContextObjectFactory}.
   * 
   * @return the factoryClass
   */
  public Class<? extends ContextObjectFactory> getFactoryClass()
  {
    return factoryClass;
  }

  /**
   * Gets the class of the {@link ContextObject} which is created by
   * {@link ContextObjectFactory#create(VelocityContext, HttpServletRequest, HttpServletResponse)}.
   * 
   * @return the ContextObject class
   * @throws IllegalStateException
   *           if the factory class declares no such create method
   */
  @SuppressWarnings("unchecked")
  public Class<? extends ContextObject> getContextObjectClass()
  {
    try
    {
      // getDeclaredMethod sees only methods declared on the factory class itself, so an inherited
      // create leads to IllegalStateException.
      Method method = factoryClass.getDeclaredMethod("create", VelocityContext.class, HttpServletRequest.class, HttpServletResponse.class);
      return (Class<? extends ContextObject>) method.getReturnType();
    }
    catch (NoSuchMethodException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Gets the default prefix.
   * 
   * @return the defaultPrefix
   */
  public String getDefaultPrefix()
  {
    return defaultPrefix;
  }

  /**
   * Returns the current Date with format "yyyy-MM-dd".
   * 
   * @return the current Date
   */
  public String getDate()
  {
    // A new format is created per call because SimpleDateFormat is not thread-safe. The date
    // follows the default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    return sdf.format(new Date());
  }

}
