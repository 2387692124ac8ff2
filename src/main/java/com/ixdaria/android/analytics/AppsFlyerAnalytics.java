/*
 * Forwards app events and ad revenue to the AppsFlyer SDK through static methods. Nothing is sent
 * when AndroidUtils reports the user as being in the EEA, and each kind of send also checks its
 * own AppConfig flag first. The AppConfig and Application objects are fetched from
 * DependencyInjector the first time they are needed and kept in static fields. The first flag read
 * registers a default of true for all three flags, so a flag that was never set allows logging.
 */
package com.ixdaria.android.analytics;

import android.app.Application;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppsFlyerAnalytics {

    // config flags
    private static final String AppsFlyerEventLoggingActiveKey = "AppsFlyerEventLoggingActive";
    private static final String AppsFlyerAdViewClickEventLoggingActiveKey = "AppsFlyerAdViewClickEventLoggingActive";
    private static final String AppsFlyerAdRevenueLoggingActiveKey = "AppsFlyerAdRevenueLoggingActive";

    private static final Logger logger = LoggerFactory.getLogger("AppsFlyerAnalytics");
    /**
     * Event names that need a second flag: they are sent only when general event logging and ad
     * view/click logging are both on.
     */
    private static final List<String> AdViewClickEventNames = new ArrayList<String>() {{
        add("af_ad_view");
        add("af_ad_click");
    }};

    /**
     * Filled lazily by setupAppConfig on the first flag check, then shared by every later call.
     */
    private static AppConfig appConfig;
    private static Application application;

    /**
     * Example: "af_ad_click" is dropped when the click flag is false, while "level_up" goes out
     * whenever the EEA check and the event flag pass.
     */
    public static void trackEvent(String eventName, Map<String, Object> parameters) {
        if (isAppsFlyerActive() && isFlagActive(AppsFlyerEventLoggingActiveKey, true)) {
            if (AdViewClickEventNames.contains(eventName) && !isFlagActive(AppsFlyerAdViewClickEventLoggingActiveKey, true)) {
                return;
            }

            AppsFlyerLib.getInstance().logEvent(getApplication(), eventName, parameters);

            if (logger.isDebugEnabled()) {
                logger.debug("AppsFlyer.event({}) -> {}", eventName, parameters);
            }
        }
    }

    public static void trackAdRevenue(MediationNetwork mediationNetwork, String adFormatName, String monetizationNetwork, Double revenue, String currency) {
        if (isAppsFlyerActive() && isFlagActive(AppsFlyerAdRevenueLoggingActiveKey, true)) {
            // The SDK object takes the monetization network first and the currency before the
            // revenue, a different order from this method's parameters; the ad format travels
            // separately as the "ad_type" parameter.
            AFAdRevenueData adRevenueData = new AFAdRevenueData(monetizationNetwork, mediationNetwork, currency, revenue);
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("ad_type", adFormatName);

            AppsFlyerLib.getInstance().logAdRevenue(adRevenueData, parameters);

            if (logger.isDebugEnabled()) {
                logger.debug("AppsFlyer.adRevenue({}, {}, {})", adFormatName, monetizationNetwork, revenue);
            }
        }
    }

// --------------------------------------------------------------------------
// Private
// --------------------------------------------------------------------------
//region Private

    private static boolean isAppsFlyerActive() {
        return !AndroidUtils.isUserInEEA();
    }

    /**
     * Answers from AppConfig, fetching it and registering its defaults on the first call; later
     * calls reuse the cached instance.
     */
    private static boolean isFlagActive(String flag, boolean defaultValue) {
        if (appConfig == null) {
            setupAppConfig();
        }

        return appConfig.getBoolean(flag);
    }

    private static void setupAppConfig() {
        appConfig = (AppConfig)DependencyInjector.getObjectWithGlobalId("AppConfig");
        appConfig.registerDefaultValue(AppsFlyerEventLoggingActiveKey, true);
        appConfig.registerDefaultValue(AppsFlyerAdViewClickEventLoggingActiveKey, true);
        appConfig.registerDefaultValue(AppsFlyerAdRevenueLoggingActiveKey, true);
    }

    /**
     * Looked up once and cached, because the SDK call in trackEvent needs it as its context.
     */
    private static Application getApplication() {
        if (application == null) {
            application = (Application) DependencyInjector.getObjectWithGlobalId("Application");
        }

        return application;
    }

//endregion

}
