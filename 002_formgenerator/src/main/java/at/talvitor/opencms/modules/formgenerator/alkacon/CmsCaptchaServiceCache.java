package at.talvitor.opencms.modules.formgenerator.alkacon;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.opencms.file.CmsObject;

import com.octo.captcha.Captcha;
import com.octo.captcha.CaptchaFactory;
import com.octo.captcha.engine.GenericCaptchaEngine;
import com.octo.captcha.service.AbstractManageableCaptchaService;
import com.octo.captcha.service.CaptchaService;
import com.octo.captcha.service.captchastore.FastHashMapCaptchaStore;
import com.octo.captcha.service.text.TextCaptchaService;
import com.octo.captcha.text.math.MathCaptchaFactory;

/**
 * One captcha service for each captcha settings: a text captcha (a small sum to solve) whose
 * challenges are kept per session id.
 */
public final class CmsCaptchaServiceCache {

    private static final CmsCaptchaServiceCache SHARED_INSTANCE = new CmsCaptchaServiceCache();

    /** Seconds a challenge is kept at least. */
    private static final int MIN_STORAGE_DELAY = 180;

    /** Challenges kept at most. */
    private static final int MAX_STORE_SIZE = 100000;

    private final Map<String, CaptchaService> services = new HashMap<String, CaptchaService>();

    private CmsCaptchaServiceCache() {
    }

    public static CmsCaptchaServiceCache getSharedInstance() {
        return SHARED_INSTANCE;
    }

    /**
     * The service of the given settings, created on first use; none without settings.
     */
    public synchronized CaptchaService getCaptchaService(CmsCaptchaSettings settings, CmsObject cms) {
        if (settings == null) {
            return null;
        }
        String key = settings.toRequestParams(cms);
        CaptchaService service = services.get(key);
        if (service == null) {
            service = new TextService();
            services.put(key, service);
        }
        return service;
    }

    /**
     * A text captcha service for the challenges of a math captcha engine.
     */
    private static final class TextService extends AbstractManageableCaptchaService implements TextCaptchaService {

        TextService() {
            super(new FastHashMapCaptchaStore(), new GenericCaptchaEngine(new CaptchaFactory[] {new MathCaptchaFactory()}),
                MIN_STORAGE_DELAY, MAX_STORE_SIZE, MAX_STORE_SIZE);
        }

        @Override
        protected Object getChallengeClone(Captcha captcha) {
            return String.valueOf(captcha.getChallenge());
        }

        public String getTextChallengeForID(String id) {
            return (String) getChallengeForID(id);
        }

        public String getTextChallengeForID(String id, Locale locale) {
            return (String) getChallengeForID(id, locale);
        }
    }
}
