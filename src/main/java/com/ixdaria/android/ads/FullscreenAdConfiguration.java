/*
 * Collects fullscreen ad settings: which triggers may request ads and how many tricks ahead to
 * preload. Each has a built-in default that the Fullscreen section of the AdsV3 config can
 * replace. App config must be injected before the constructor reads it. The provider is taken once
 * from the shared AdManagementUtil, debug properties are exposed only when debug config is
 * available, and the per-device switch is read from config on each call.
 */
package com.ixdaria.android.ads;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullscreenAdConfiguration {

    private static final String FullscreensDisabledDeviceListAppConfigKey = "FullscreensDisabledDeviceList";

    private AppConfig appConfig;

    // Controls the set of triggers that will cause upcoming fullscreen ads to get requested
    // Can have:
    //      EndOfTrick
    //      EndOfGame
    //
    // Defaults to 'EndOfTrick' and 'EndOfGame'
    private List allowedRequestTypes;

    // Controls how many tricks in advance fullscreen ads will be requested
    //
    // Defaults to '12'
    private int preloadTricksCount;

    private Map debugProperties;
    private String provider;

    public FullscreenAdConfiguration() {
        // Arrays.asList gives a fixed-size list, so nothing can be added to the default; a list
        // from config replaces it outright.
        allowedRequestTypes = Arrays.asList("EndOfTrick", "EndOfGame");
        preloadTricksCount = 12;
        debugProperties = new HashMap();

        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        // Each key is applied only if present; for example, a Fullscreen map holding only
        // PreloadTricksCount of 8 keeps both default triggers and preloads 8 tricks.
        if (appConfig.hasKey("AdsV3")) {
            Map ads = appConfig.getMap("AdsV3", MapMergers.AllInclusiveMapMerger);
            Map adTypeConfig = (Map)ads.get("Fullscreen");

            if (adTypeConfig.containsKey("AllowedRequestTypes")) {
                allowedRequestTypes = (List)adTypeConfig.get("AllowedRequestTypes");
            }

            if (adTypeConfig.containsKey("PreloadTricksCount")) {
                preloadTricksCount = (int)adTypeConfig.get("PreloadTricksCount");
            }
        }

        provider = AdManagementUtil.getSharedInstance().getCurrentSessionMediationProvider();
    }

    ///////////////////////////////
    // Getters and setters
    ///////////////////////////////

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List getAllowedRequestTypes() {
        return allowedRequestTypes;
    }

    public String getProvider() {
        return provider;
    }

    public int getPreloadTricksCount() {
        return preloadTricksCount;
    }

    public Map getDebugProperties() {
        if (DebugConfig.isAvailable()) {
            return debugProperties;
        }

        return new HashMap();
    }

    public boolean isFullscreenAdsEnabledForDevice() {
        // Same rule as for banners: no list means enabled, and a listed device type turns
        // fullscreen ads off.
        Object deviceIds = appConfig.getObject(FullscreensDisabledDeviceListAppConfigKey);
        if ((deviceIds == null) || !(deviceIds instanceof List)) {
            return true;
        }

        List blockedDeviceIds = (List)deviceIds;
        return !blockedDeviceIds.contains(AndroidUtils.getDeviceType());
    }
}
