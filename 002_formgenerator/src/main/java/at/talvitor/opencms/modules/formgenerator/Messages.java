/*
 * Holds the message keys this module passes to its localized resource bundle, and exposes one
 * shared bundle accessor. Callers get text with Messages.get().getBundle(locale).key(key, args),
 * resolved against the bundle named by getBundleName. For ERR_TRANSPORT_SENDDATA_2, the key used
 * in this code, the suffix matches the two arguments passed: the handler key and the exception
 * message.
 */
package at.talvitor.opencms.modules.formgenerator;

import org.opencms.i18n.A_CmsMessageBundle;
import org.opencms.i18n.I_CmsMessageBundle;

public final class Messages extends A_CmsMessageBundle {
	
	//FieldHandler
	public static final String GUI_FIELDINPUT_TEXT_MANDATORY_1 = "GUI_FIELDINPUT_TEXT_MANDATORY_1";
	public static final String GUI_FIELDINPUT_TEXT_VALIDATION_2 = "GUI_FIELDINPUT_TEXT_VALIDATION_2";	
	public static final String GUI_FIELDINPUT_EMAIL_VALIDATION_2 = "GUI_FIELDINPUT_EMAIL_VALIDATION_2";	
	public static final String GUI_FIELDINPUT_EMAIL_REQUIRED_2 = "GUI_FIELDINPUT_EMAIL_REQUIRED_2";	
	public static final String GUI_FIELDINPUT_FILEUPLOAD_FILESIZE_2 = "GUI_FIELDINPUT_FILEUPLOAD_FILESIZE_2";	
	public static final String GUI_FIELDINPUT_FILEUPLOAD_FILENAMEEXTENSIONS_2 = "GUI_FIELDINPUT_FILEUPLOAD_FILENAMEEXTENSIONS_2";
	public static final String GUI_FIELDINPUT_CAPTCHA_INVALID_0 = "GUI_FIELDINPUT_CAPTCHA_INVALID_0";
	
	//Messages
	public static final String ERR_FIELDKEY_UNKNOWN_2 = "ERR_FIELDKEY_UNKNOWN_2";
  public static final String ERR_FIELDKEY_INVALID_EMAIL_2 = "ERR_FIELDKEY_INVALID_EMAIL_2";
  public static final String ERR_FIELDKEY_INVALID_EXPRESSION_2 = "ERR_FIELDKEY_INVALID_EXPRESSION_2";
  public static final String ERR_FIELDKEY_REQUIRED_EMAILS_2 = "ERR_FIELDKEY_REQUIRED_EMAILS_2";
  public static final String ERR_TRANSPORT_SENDDATA_2 = "ERR_TRANSPORT_SENDDATA_2";
      
  public static final String LOG_ERR_CAPTCHA_CONFIG_IMAGE_SIZE_2 = "LOG_ERR_CAPTCHA_CONFIG_IMAGE_SIZE_2";
  
	/** Name of the used resource bundle. */
  private static final String BUNDLE_NAME = "at.talvitor.opencms.modules.formgenerator.messages";

  /** Static instance member. */
  private static final I_CmsMessageBundle INSTANCE = new Messages();

  /**
   * Hides the public constructor.<p>
   */
  private Messages() {

    // empty
  }  
  
  /**
   * Returns an instance of this localized message accessor.<p>
   *
   * @return an instance of this localized message accessor
   */
  public static I_CmsMessageBundle get() {
    // The single instance is created when the class loads and the constructor is private, so every
    // caller shares it.
    return INSTANCE;
  }
  
  /**
   * @see org.opencms.i18n.I_CmsMessageBundle#getBundleName()
   */
  public String getBundleName() {
    return BUNDLE_NAME;
  }
}
