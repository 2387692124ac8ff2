// Stand-in for the AppLovin SDK's settings: logs the mute flag and keeps the verbose-logging flag; nothing uses them.
package com.applovin.sdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppLovinSdkSettings {

    private static final Logger logger = LoggerFactory.getLogger(AppLovinSdkSettings.class.getSimpleName());

    private volatile boolean verboseLogging;

    public void setMuted(boolean muted) {
        logger.debug("Muted: {}", muted);
    }

    public void setVerboseLogging(boolean verboseLogging) {
        logger.debug("Verbose logging: {}", verboseLogging);
        this.verboseLogging = verboseLogging;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }
}
