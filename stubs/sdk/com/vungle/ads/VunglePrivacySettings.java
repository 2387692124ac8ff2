// Stand-in for the Vungle (Liftoff) SDK's privacy settings: logs them, nothing uses them.
package com.vungle.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VunglePrivacySettings {

    private static final Logger logger = LoggerFactory.getLogger(VunglePrivacySettings.class.getSimpleName());

    private VunglePrivacySettings() {
    }

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
        logger.debug("GDPR opt-in: {} ({})", optIn, consentMessageVersion);
    }

    public static void setCCPAStatus(boolean optIn) {
        logger.debug("CCPA opt-in: {}", optIn);
    }
}
