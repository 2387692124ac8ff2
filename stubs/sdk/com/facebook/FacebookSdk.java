// Stand-in for the Facebook SDK's initialization entry point: nothing to initialize, it only keeps the flags it is given.
package com.facebook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FacebookSdk {

    private static final Logger logger = LoggerFactory.getLogger(FacebookSdk.class.getSimpleName());

    private static volatile boolean autoInitEnabled;
    private static volatile boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
        logger.debug("Auto-init enabled: {}", flag);
    }

    public static boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
        logger.debug("Fully initialized");
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }
}
