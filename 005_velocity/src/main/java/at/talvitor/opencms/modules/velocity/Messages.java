package at.talvitor.opencms.modules.velocity;

import org.opencms.i18n.A_CmsMessageBundle;
import org.opencms.i18n.I_CmsMessageBundle;

/**
 * Message keys of this module's bundle. The trailing digit is the number of arguments the message
 * expects.
 */
public final class Messages extends A_CmsMessageBundle {

  public static final String LOG_VELOCITY_OBJECTFACTORY_INIT_CLASS_INVALID_1 = "LOG_VELOCITY_OBJECTFACTORY_INIT_CLASS_INVALID_1";
  public static final String INIT_VELOCITY_OBJECTFACTORY_INIT_SUCCESS_1 = "INIT_VELOCITY_OBJECTFACTORY_INIT_SUCCESS_1";
  public static final String INIT_VELOCITY_OBJECTFACTORY_INIT_INVALID_CLASS_1 = "INIT_VELOCITY_OBJECTFACTORY_INIT_INVALID_CLASS_1";

  /** Name of the used resource bundle. */
  private static final String BUNDLE_NAME = "at.talvitor.opencms.modules.velocity.messages";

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
    return INSTANCE;
  }

  /**
   * @see org.opencms.i18n.I_CmsMessageBundle#getBundleName()
   */
  public String getBundleName() {
    return BUNDLE_NAME;
  }
}
