package at.talvitor.opencms.testing.velocity;

/**
 * Interface to define Formatters for Help-Lines (<code>help</code>
 * -method of {@link at.talvitor.opencms.modules.velocity.ContextObject}s).
 * 
 * 
 */
public interface HelpLinesFormatter
{

  /**
   * Returns the Encoding of the used template and the generated output.
   * 
   * @return the encoding
   */
  String getEncoding();

  /**
   * Returns a Formatted Helptext
   * 
   * @return the formatted Helptext
   * @see #getEncoding()
   */
  String getFormattedHelpText();

}
