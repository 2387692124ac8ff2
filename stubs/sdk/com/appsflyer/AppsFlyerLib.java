// Stand-in for the AppsFlyer SDK: logs the events and ad revenue it is given through slf4j and sends nothing.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppsFlyerLib {

    private static final Logger logger = LoggerFactory.getLogger(AppsFlyerLib.class.getSimpleName());

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        logger.debug("Event {} {}", eventName, eventValues);
    }

    public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        logger.debug("Ad revenue {} {}", adRevenueData, additionalParameters);
    }
}
