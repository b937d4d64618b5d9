package at.talvitor.opencms.modules.formgenerator;

/**
 * One field value: the key that is sent to transport handlers and the text that is shown to users.
 */
public interface FieldValueInterface {
  /**
   * The value to be send to the transport cannel.
   */
  String getKey();

  /**
   * The value to be shown to the user in emails or user interface. Mostly the same as the key getter.
   */
  String getText();
}
