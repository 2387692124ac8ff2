package com.ixdaria.android.util;

import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.api.ApiType;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * URLs of the support server. The host and port come from the AppConfig keys SupportApiHost and
 * SupportApiPort (through ApiClient, as for AndroidUtils.getContentUrl), so they are only right
 * once the config has been loaded or its defaults registered.
 */
public class SupportUtils {

    /**
     * AppConfig key for a full geolocation URL; when the config has none, the support server's
     * getGeoLocation endpoint is used.
     */
    public static final String GeoLocationUrlKey = "GeoLocationUrl";

    private SupportUtils() {
    }

    /**
     * "https://host[:port]" with no trailing slash; callers append "/endpoint?...".
     */
    public static String getSupportApiBaseUrl() {
        ApiClient apiClient = DependencyInjector.getObjectWithGlobalId("ApiClient");

        return apiClient.getApiBaseUrl(ApiType.Support);
    }

    /**
     * URL answering a JSON object with "countryCode" and "region" for the caller's IP address.
     */
    public static String getGeoLocationUrl() {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");

        if (appConfig != null && appConfig.hasKey(GeoLocationUrlKey)) {
            return appConfig.getString(GeoLocationUrlKey);
        }

        return getSupportApiBaseUrl() + "/getGeoLocation";
    }
}
