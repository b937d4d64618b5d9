package at.talvitor.opencms.modules.formgenerator.alkacon;

import at.talvitor.opencms.modules.formgenerator.Messages;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsObject;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.xml.content.CmsXmlContent;
import org.opencms.xml.types.I_CmsXmlContentValue;

/**
 * The settings of a captcha field read from a captcha preset: the image size, which the image link
 * hands on as request parameters.
 */
public final class CmsCaptchaSettings {

    /** Request parameter of the image width. */
    private static final String PARAM_WIDTH = "cw";

    /** Request parameter of the image height. */
    private static final String PARAM_HEIGHT = "ch";

    /** Request parameter of the preset. */
    private static final String PARAM_PRESET = "cp";

    private static final Log LOG = LogFactory.getLog(CmsCaptchaSettings.class);

    private int imageWidth = 220;
    private int imageHeight = 50;
    private String presetPath = "";

    private CmsCaptchaSettings() {
    }

    /**
     * New settings with the default image size, for the request of the action element.
     */
    public static CmsCaptchaSettings getInstance(CmsJspActionElement jsp) {
        return new CmsCaptchaSettings();
    }

    /**
     * Reads ImageWidth and ImageHeight of the preset in the given locale.
     */
    public void init(CmsObject cms, CmsXmlContent preset, Locale locale) {
        presetPath = cms.getSitePath(preset.getFile());
        Locale contentLocale = preset.hasLocale(locale) ? locale : preset.getLocales().get(0);
        setImageSize(value(cms, preset, "ImageWidth", contentLocale), value(cms, preset, "ImageHeight", contentLocale));
    }

    private static String value(CmsObject cms, CmsXmlContent preset, String name, Locale locale) {
        I_CmsXmlContentValue value = preset.getValue(name, locale);
        return value == null ? null : value.getStringValue(cms);
    }

    private void setImageSize(String width, String height) {
        try {
            int newWidth = Integer.parseInt(width);
            int newHeight = Integer.parseInt(height);
            if (newWidth > 0 && newHeight > 0) {
                imageWidth = newWidth;
                imageHeight = newHeight;
                return;
            }
        } catch (NumberFormatException e) {
            // logged below
        }
        LOG.error(Messages.get().getBundle().key(Messages.LOG_ERR_CAPTCHA_CONFIG_IMAGE_SIZE_2, presetPath,
            width + "x" + height));
    }

    /**
     * The settings as request parameters of the captcha image link.
     */
    public String toRequestParams(CmsObject cms) {
        return PARAM_WIDTH + "=" + imageWidth + "&" + PARAM_HEIGHT + "=" + imageHeight + "&" + PARAM_PRESET + "="
            + presetPath;
    }
}
