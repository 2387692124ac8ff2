// Stand-in for the Facebook Audience Network SDK's start-up: there is no network to start.
package com.facebook.ads;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AudienceNetworkAds {

    private static final Logger logger = LoggerFactory.getLogger(AudienceNetworkAds.class.getSimpleName());

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        logger.debug("Initialize");
    }
}
