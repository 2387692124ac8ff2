// Stand-in for the AppsFlyer SDK: logs its start, the events and the ad revenue it is given through slf4j and sends nothing.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Arrays;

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

    /**
     * conversionListener stands for the SDK's AppsFlyerConversionListener; the app passes none.
     */
    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        logger.debug("Init");
        return this;
    }

    /**
     * Sends nothing; the listener hears, on the main thread, that the launch went through.
     */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        logger.debug("Start");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    public void setSharingFilterForPartners(String... partners) {
        logger.debug("Sharing filter for partners {}", Arrays.asList(partners));
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        logger.debug("Event {} {}", eventName, eventValues);
    }

    public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        logger.debug("Ad revenue {} {}", adRevenueData, additionalParameters);
    }
}
