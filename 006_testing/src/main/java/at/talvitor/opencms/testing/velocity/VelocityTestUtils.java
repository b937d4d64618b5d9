package at.talvitor.opencms.testing.velocity;

import at.talvitor.opencms.modules.velocity.ContextObject;
import at.talvitor.opencms.modules.velocity.ContextObjectFactory;
import at.talvitor.opencms.testing.CmsJspActionElementFactory;
import at.talvitor.opencms.testing.velocity.impl.HelpLinesFormatterApt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.VelocityContext;
import org.opencms.file.CmsObject;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.main.CmsException;

/**
 * Utility class for unit-tests for VelocityModules.
 * 
 * 
 */
public final class VelocityTestUtils
{

  // no instance needed
  private VelocityTestUtils()
  {

  }

  /** The Constant EMPTY_HELP_LINES for usage as return-value if no lines remain after removing header and footer. */
  private static final String[] EMPTY_HELP_LINES = new String[0];

  /**
   * Splits the specified helpText-String in a String-array. The String is split at the newline.
   * 
   * @param helpText
   *          the helptext, must not be <code>null</code>
   * @return the stripped helpText
   * @see #getHelpLines(String, int, int, String)
   */
  public static String[] getHelpLines(final String helpText)
  {
    // Defaults drop two leading lines (module heading and the line after it) and one trailing
    // line. For example, 6 lines keep lines 3 to 5, which is 3 lines.
    return getHelpLines(helpText, 2, 1, "\n");
  }

  /**
   * Splits the specified helpText-String in a String-array. The String also has possibly header- and footerlines removed
   * specified by the counts.
   * 
   * @param helpText
   *          the helptext, must not be <code>null</code>
   * @param headerLines
   *          Number of omitted leading rows. Specify 2 to omit the Module Heading and the following line.
   * @param footerLines
   *          Number of omitted rows. Specify 1 to remove the last line which is empty.
   * @param lineSeperatorRegex
   *          the line separator regex
   * @return the stripped helpText
   * 
   * @throws IllegalArgumentException
   *           Criteria not met: helpText not a String.
   */
  public static String[] getHelpLines(final String helpText, final int headerLines,
      final int footerLines, final String lineSeperatorRegex) throws IllegalArgumentException
  {
    // assert
    if (null == helpText)
    {
      // Fails fast here instead of with a NullPointerException inside split.
      throw new IllegalArgumentException("The HelpText must be a String.");
    }

    // The separator is a regular expression, so characters such as "." or "|" must be escaped.
    // String.split drops trailing empty strings, so footerLines counts from the last non-empty
    // line.
    String[] result = helpText.split(lineSeperatorRegex);

    // With no lines left between header and footer, the shared zero-length array is returned. For
    // example, 3 lines with 2 header lines and 1 footer line give an empty result.
    if (result.length <= headerLines + footerLines)
    {
      return EMPTY_HELP_LINES;
    }

    // extract the subArray
    return copyOfRange(result, headerLines, result.length - footerLines, result.getClass());
  }

  /**
   * Copies the specified range of the original array into a new array of the given type.
   * 
   * @param <T>
   *          T
   * @param <U>
   *          U
   * @param original
   *          orginal
   * @param from
   *          from
   * @param to
   *          to
   * @param newType
   *          newType
   * @return the copy of Range
   */
  private static <T, U> T[] copyOfRange(final U[] original, final int from, final int to, final Class<? extends T[]> newType)
  {
    // For example, from 2 and to 5 give a copy of length 3.
    int newLength = to - from;
    if (newLength < 0)
    {
      throw new IllegalArgumentException(from + " > " + to);
    }
    // Object[] is created directly; any other type uses its component type, so a String[] source
    // yields a real String[].
    @SuppressWarnings("unchecked")
    // the unchecked is certainly right
    T[] copy = ((Object) newType == (Object) Object[].class)
        ? (T[]) new Object[newLength]
        : (T[]) Array.newInstance(newType.getComponentType(), newLength);
    // The copy is capped at the elements present after from, and any remaining slots stay null.
    // getHelpLines never passes a to beyond the array length.
    System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
    return copy;
  }

  /**
   * Writes the {@link HelpLinesFormatter#getFormattedHelpText()} to the specified target file.
   * 
   * @param formatter
   *          the formatter, must not be <code>null</code>
   * @param targetFile
   *          the target-file to write to
   * @throws IllegalStateException
   *           rethrows IOException's
   */
  public static void writeOutHelptext(final HelpLinesFormatter formatter, final File targetFile)
  {
    try
    {
      // Any existing file is overwritten, and the formatter's encoding is used for writing.
      FileUtils.writeStringToFile(targetFile, formatter.getFormattedHelpText(), formatter.getEncoding());
    }
    catch (IOException e)
    {
      // Wraps the checked IOException so test methods need no throws clause.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Writes an APT {@link HelpLinesFormatter} to <code>"src/site/apt/generated/" + ContextObject class name + ".apt"</code>.
   * 
   * @param factory
   *          the factory class
   * @param defaultPrefix
   *          the default prefix
   * @param cmsObject
   *          the cmsObject to be passed to the {@link ContextObject} constructed by the factory created
   * @throws IllegalStateException
   *           thrown if {@link ContextObjectFactory#create(VelocityContext, CmsObject)} returned a {@code null} value
   * @see #writeOutHelptext(HelpLinesFormatter, File)
   */
  public static void writeOutAptHelptext(final ContextObjectFactory factory, final String defaultPrefix, final CmsObject cmsObject)
      throws IllegalStateException
  {
    // A fresh empty context is used because the object is only needed for its help text.
    ContextObject contextObject = factory.create(new VelocityContext(), cmsObject);
    writeOutAptHelptext(factory, defaultPrefix, contextObject);
  }

  /**
   * Writes an APT {@link HelpLinesFormatter} to <code>"src/site/apt/generated/" + ContextObject class name + ".apt"</code>.
   * 
   * @param factory
   *          the factory class
   * @param defaultPrefix
   *          the default prefix
   * @param requestPath
   *          the opencms resource path
   * @throws CmsException
   *           thrown on a VFS error
   * @throws IllegalStateException
   *           thrown if the factory returned a {@code null} value
   * @see #writeOutHelptext(HelpLinesFormatter, File)
   */
  public static void writeOutAptHelptext(final ContextObjectFactory factory, final String defaultPrefix, final String requestPath)
      throws CmsException, IllegalStateException
  {
    // Provides a request and response for requestPath, for factories that build their object from
    // a request.
    CmsJspActionElement jspActionElement = CmsJspActionElementFactory.createCmsJspActionElement(requestPath, "Admin", "admin");
    ContextObject contextObject = factory.create(new VelocityContext(), jspActionElement.getRequest(), jspActionElement.getResponse());
    writeOutAptHelptext(factory, defaultPrefix, contextObject);
  }

  // formats the help of the given ContextObject as APT and writes it to the generated site folder
  private static void writeOutAptHelptext(final ContextObjectFactory factory, final String defaultPrefix, final ContextObject contextObject)
      throws IllegalStateException
  {
    // Both public overloads reach this check, so a null from either factory method fails the same
    // way.
    if (null == contextObject)
    {
      throw new IllegalStateException("Cannot create ContextObject from Factory: " + factory.getClass().getName());
    }
    // The path is relative to the working directory. Only the simple class name is used, so
    // equally named classes in different packages write the same file.
    File targetFile = new File("src/site/apt/generated/" + contextObject.getClass().getSimpleName() + ".apt");
    // Uses the default split, which drops two header lines and one footer line.
    String[] helpLines = getHelpLines(contextObject.getHelp());
    HelpLinesFormatterApt formatter = new HelpLinesFormatterApt(helpLines, factory.getClass(), defaultPrefix);
    writeOutHelptext(formatter, targetFile);
  }
}
