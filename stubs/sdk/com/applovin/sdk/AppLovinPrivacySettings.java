// Stand-in for the AppLovin SDK's privacy settings: logs them, nothing uses them.
package com.applovin.sdk;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppLovinPrivacySettings {

    private static final Logger logger = LoggerFactory.getLogger(AppLovinPrivacySettings.class.getSimpleName());

    private AppLovinPrivacySettings() {
    }

    /**
     * This stub only logs the flag and ignores the context, whereas the AppLovin SDK stores it for
     * later reads.
     */
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        logger.debug("Has user consent: {}", hasUserConsent);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        logger.debug("Do not sell: {}", doNotSell);
    }
}
