/*
 * Holds banner ad settings: the mediation provider captured at construction, debug properties
 * exposed only when debug config is available, and a per-device switch read from app config on
 * each call. The constructor needs app config injected before it reads AdsV3. It takes the
 * provider once from the shared AdManagementUtil, so later provider changes are not seen by this
 * object.
 */
package com.ixdaria.android.ads;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerAdConfiguration {

    private static final String BannersDisabledDeviceListAppConfigKey = "BannersDisabledDeviceList";

    private AppConfig appConfig;

    /**
     * Starts empty; getDebugProperties hands out this same map only when debug config is
     * available.
     */
    private Map debugProperties;
    private String provider;

    public BannerAdConfiguration() {
        debugProperties = new HashMap();

        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        if (appConfig.hasKey("AdsV3")) {
            Map ads = appConfig.getMap("AdsV3", MapMergers.AllInclusiveMapMerger);
            Map adTypeConfig = (Map)ads.get("Banner");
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
     * Outside debug a fresh empty map is returned on each call, so anything put into it is
     * discarded.
     */
    public Map getDebugProperties() {
        if (DebugConfig.isAvailable()) {
            return debugProperties;
        }

        return new HashMap();
    }

    public String getProvider() {
        return provider;
    }

    public boolean isBannerAdsEnabledForDevice() {
        // A missing or non-list value leaves banners on; otherwise they are off when the current
        // device type appears in the list.
        Object deviceIds = appConfig.getObject(BannersDisabledDeviceListAppConfigKey);
        if ((deviceIds == null) || !(deviceIds instanceof List)) {
            return true;
        }

        List blockedDeviceIds = (List)deviceIds;
        return !blockedDeviceIds.contains(AndroidUtils.getDeviceType());
    }
}
