/*
 * Holds the value of a captcha field. The submitted phrase serves as both key and text, and
 * toString returns the image link, so printing the value in a template yields the image URL.
 * getTextCaptcha fetches the shared captcha service for the stored settings and asks it for a text
 * challenge. The challenge is tied to the current session id and uses the request locale.
 */
package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.formgenerator.FieldValueInterface;
import at.talvitor.opencms.modules.formgenerator.alkacon.CmsCaptchaServiceCache;
import at.talvitor.opencms.modules.formgenerator.alkacon.CmsCaptchaSettings;

import com.octo.captcha.service.text.TextCaptchaService;

import javax.servlet.http.HttpServletRequest;

import org.opencms.file.CmsObject;
import org.opencms.flex.CmsFlexController;

public class FieldValueCaptcha implements FieldValueInterface {

    private final String captchaKey;
    private final String imageLink;
    private final CmsCaptchaSettings settings;
    private final HttpServletRequest request;

    public FieldValueCaptcha(String captchaKey, String imageLink,
            CmsCaptchaSettings settings, HttpServletRequest request) {
        this.captchaKey = captchaKey;
        this.imageLink = imageLink;
        this.settings = settings;
        this.request = request;
    }

    @Override
    public String getKey() {
        return captchaKey;
    }

    @Override
    public String getText() {
        return captchaKey;
    }

    public String getImageLink() {
        return imageLink;
    }

    public CmsCaptchaSettings getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return imageLink;
    }

    public String getTextCaptcha() {
        // Settings are null when the preset could not be loaded, and then no challenge is
        // produced.
        if (getSettings() == null) {
            return "";
        }
        CmsObject cms = getCmsObject();
        // getSession(true) creates a session if needed, so the challenge is bound to the same
        // session id that validation later uses.
        String sessionId = request.getSession(true).getId();
        TextCaptchaService service = (TextCaptchaService) CmsCaptchaServiceCache
                .getSharedInstance().getCaptchaService(getSettings(), cms);
        return service.getTextChallengeForID(sessionId, cms.
                getRequestContext().getLocale());
    }

    protected CmsObject getCmsObject() {
        return getController().getCmsObject();
    }

    protected CmsFlexController getController() {
        return CmsFlexController.getController(request);
    }
}
