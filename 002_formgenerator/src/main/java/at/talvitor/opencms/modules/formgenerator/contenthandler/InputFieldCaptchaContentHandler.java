/*
 * Handles the captcha input field, which is always hidden and always mandatory whatever its
 * configuration. Captcha settings are loaded again on each call from the XML preset file named in
 * the Preset node. The field value carries an image link to captcha.jsp with the settings encoded
 * as request parameters. Validation sends the submitted phrase to the shared captcha service under
 * the session id, and any failure along the way becomes a validation error.
 */
package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.formgenerator.FieldValueInterface;
import at.talvitor.opencms.modules.formgenerator.ValidationError;
import at.talvitor.opencms.modules.formgenerator.alkacon.CmsCaptchaServiceCache;
import at.talvitor.opencms.modules.formgenerator.alkacon.CmsCaptchaSettings;
import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;

import com.octo.captcha.service.CaptchaService;
import com.octo.captcha.service.CaptchaServiceException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.xml.content.CmsXmlContent;
import org.opencms.xml.content.CmsXmlContentFactory;

/**
 * This ContentHandler processes the InputFieldCaptcha xml elements.
 */
public class InputFieldCaptchaContentHandler extends
        AbstractInputFieldContentHandler {

    private final static Log LOG = LogFactory
            .getLog(InputFieldCaptchaContentHandler.class);

    private static final String TYPE_NAME = "InputFieldCaptcha";

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public FieldValueInterface getDefaultValue(HttpServletRequest request,
            NestedContentMap nestedContent) {
        // The default value is the same as the value, bypassing the previous-request and Velocity
        // default logic, so each render builds a fresh image link.
        return getValue(request, nestedContent);
    }

    @Override
    public FieldValueInterface getValue(HttpServletRequest request,
            NestedContentMap nestedContent) {
        CmsCaptchaSettings settings = getSettings(request, nestedContent);
        // When the settings fail to load, a placeholder image name and null settings are used, and
        // getTextCaptcha then yields "".
        if (settings == null) {
            return new FieldValueCaptcha(
                    getParameterValue(request, getKey(nestedContent)),
                    "empty.jpg", settings, request);
        }

        String imageLink = "/system/modules/at.talvitor.opencms.modules.formgenerator/page/captcha.jsp?" + settings
                .toRequestParams(getCmsObject(request));

        final Boolean appendTimestamp = (Boolean) nestedContent.get("AppendTimestamp");
        // When AppendTimestamp is absent or true, "#" plus the current milliseconds is appended,
        // so the link string differs on each render; unboxing is reached only when the value is
        // non-null.
        if (appendTimestamp == null || appendTimestamp) {
            // append a timestamp to the image link
            imageLink += "#" + System.currentTimeMillis();
        }

        return new FieldValueCaptcha(
                getParameterValue(request, getKey(nestedContent)),
                imageLink, settings, request);
    }

    private CmsCaptchaSettings getSettings(HttpServletRequest request,
            NestedContentMap nestedContent) {
        // Any exception is logged and turned into null, including a missing Preset path or a
        // failed read or unmarshal.
        CmsCaptchaSettings settings = null;
        try {
            CmsObject cms = getCmsObject(request);

            String captchaSettingsPath = (String) nestedContent
                    .get("Preset");

            CmsFile captchaSettingsFile = cms.readFile(captchaSettingsPath);
            CmsXmlContent preset = CmsXmlContentFactory.unmarshal(cms,
                    captchaSettingsFile);
            // The action element is built only from the request, with null page context and
            // response, to obtain a settings instance.
            CmsJspActionElement jsp = new CmsJspActionElement(null, request,
                    null);
            settings = CmsCaptchaSettings.getInstance(jsp);
            settings.init(cms, preset, cms.getRequestContext().getLocale());
            return settings;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public boolean isHidden(NestedContentMap nestedContent) {
        // Always hidden, whatever the configuration says.
        return true;
    }

    @Override
    public boolean isMandatory(NestedContentMap nestedContent) {
        // Always mandatory, so a captcha can never be skipped by the configuration.
        return true;
    }

    @Override
    public ValidationError validateRequestParam(HttpServletRequest request,
            NestedContentMap nestedContent) {
        boolean result = false;
        // getSession() does not create a session; getTextCaptcha created it when the challenge was
        // rendered.
        final String sessionId = request.getSession().getId();
        final String captchaPhrase = getParameterValue(request,
                getKey(nestedContent));

        // An empty phrase skips the service, so result stays false and the error below is
        // returned.
        if (StringUtils.isNotEmpty(captchaPhrase)) {
            try {
                CaptchaService captchaService = CmsCaptchaServiceCache
                        .getSharedInstance().getCaptchaService(getSettings(request,
                                        nestedContent), getCmsObject(request));

                // With no service available the answer counts as wrong.
                if (captchaService != null) {
                    result = captchaService.validateResponseForID(sessionId,
                            captchaPhrase);
                }
            } catch (CaptchaServiceException e) {
                // A service exception counts as a wrong answer and is logged only at debug level.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(e.getMessage());
                }
            }
        }

        // Only a true answer from the service passes; every other path returns the localized
        // captcha error.
        if (result) {
            return null;
        } else {
            return new ValidationError(
                    getKey(nestedContent),
                    getMessage(getCmsObject(request).getRequestContext().getLocale(),
                            "GUI_FIELDINPUT_CAPTCHA_INVALID_0"));
        }
    }
}
