// Stand-in for the InMobi SDK's privacy settings: logs them, nothing uses them.
package com.inmobi.compliance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InMobiPrivacyCompliance {

    private static final Logger logger = LoggerFactory.getLogger(InMobiPrivacyCompliance.class.getSimpleName());

    private InMobiPrivacyCompliance() {
    }

    public static void setDoNotSell(boolean doNotSell) {
        logger.debug("Do not sell: {}", doNotSell);
    }
}
