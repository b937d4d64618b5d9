package at.talvitor.opencms.testing.velocity.impl;

import at.talvitor.opencms.modules.velocity.ContextObjectFactory;

/**
 * Formats the help lines of a context object as an APT (Almost Plain Text) page for the site.
 */
public class HelpLinesFormatterApt extends AbstractHelpLinesFormatter
{

  /**
   * Instantiates a new APT help lines formatter.
   *
   * @param helpLines
   *          the help lines
   * @param factoryClass
   *          the factory class
   * @param defaultPrefix
   *          the default prefix
   */
  public HelpLinesFormatterApt(final String[] helpLines, final Class<? extends ContextObjectFactory> factoryClass, final String defaultPrefix)
  {
    super(helpLines, factoryClass, defaultPrefix);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTemplateString()
  {
    return " ------\n $formatter.defaultPrefix\n ------\n $formatter.date\n ------\n\n"
        + "$formatter.defaultPrefix\n\n* Configuration\n\n+--\n$formatter.config+--\n\n* Methods\n\n"
        + "#foreach($line in $formatter.helpLines)\n  * $line\n\n#end";
  }
}
