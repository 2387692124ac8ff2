// Stand-in for the AppLovin SDK's settings: logs the mute flag, nothing uses it.
package com.applovin.sdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppLovinSdkSettings {

    private static final Logger logger = LoggerFactory.getLogger(AppLovinSdkSettings.class.getSimpleName());

    public void setMuted(boolean muted) {
        logger.debug("Muted: {}", muted);
    }
}
