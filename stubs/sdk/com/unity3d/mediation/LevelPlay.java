// Stand-in for the Unity LevelPlay (IronSource) mediation SDK's privacy settings: logs them, nothing uses them.
package com.unity3d.mediation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LevelPlay {

    private static final Logger logger = LoggerFactory.getLogger(LevelPlay.class.getSimpleName());

    private LevelPlay() {
    }

    public static void setConsent(boolean consent) {
        logger.debug("Consent: {}", consent);
    }

    public static void setMetaData(String key, String value) {
        logger.debug("Metadata {} = {}", key, value);
    }
}
