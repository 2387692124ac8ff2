// Stand-in for the Facebook Audience Network SDK's settings: logs the data processing options, nothing uses them.
package com.facebook.ads;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdSettings {

    private static final Logger logger = LoggerFactory.getLogger(AdSettings.class.getSimpleName());

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        logger.debug("Data processing options {} ({}, {})", Arrays.toString(options), country, state);
    }
}
