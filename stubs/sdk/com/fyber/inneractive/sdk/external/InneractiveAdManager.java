// Stand-in for the Digital Turbine (Fyber) SDK: logs its settings, starts nothing.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the real SDK, no state is kept: mute and consent settings affect nothing.
 */
public final class InneractiveAdManager {

    private static final Logger logger = LoggerFactory.getLogger(InneractiveAdManager.class.getSimpleName());

    private InneractiveAdManager() {
    }

    public static void initialize(Context context, String appId) {
        logger.debug("Initialize");
    }

    public static void setMuteVideo(boolean muted) {
        logger.debug("Mute video: {}", muted);
    }

    public static void setUSPrivacyString(String usPrivacy) {
        logger.debug("US privacy: {}", usPrivacy);
    }

    public static void setGdprConsent(boolean consent) {
        logger.debug("GDPR consent: {}", consent);
    }
}
