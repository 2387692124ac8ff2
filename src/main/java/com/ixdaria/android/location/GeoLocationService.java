/*
 * Decides whether the user falls under European or US-state privacy rules and reports the answers
 * to analytics as user properties. The European flag is computed once, in the constructor, from
 * the device locale's country. The US-state checks read a country code and region saved in the
 * key-value store. Those saved values are fetched from a geolocation endpoint only after the first
 * app-config update notification, following a delay, and the analytics properties are then
 * recomputed. Debug constants override both sources.
 */
package com.ixdaria.android.location;

import android.content.Context;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.notification.AndroidNotifications;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.SupportUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeoLocationService {

    private Context appContext;

    private Analytics analytics;

    /**
     * Key-value store keys for the last successfully fetched country code and region; the stored
     * values outlive the process and are read on every state check.
     */
    private static final String GeoLocationCountryCodeKey = "GeoLocationCountryCodeKey";
    private static final String GeoLocationRegionKey = "GeoLocationRegionKey";

    /**
     * Codes compared with Locale.getCountry(), which yields upper-case two-letter codes, so
     * entries must stay in that form to match.
     */
    private static final String[] EuropeanEconomicAreaCountryCodes = new String[] { "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
                                                                                    "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI",
                                                                                    "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK",
                                                                                    "SI", "ES", "SE", "CH", "GB" };

    private AppKeyValueStore keyValueStore;
    private NotificationCenter notificationCenter;
    private NetworkUtils networkUtils;

    /**
     * Set only in the constructor, so a later change of the device locale is not reflected until a
     * new instance is built.
     */
    private boolean localeInEuropeanEconomicArea;

    public GeoLocationService() {
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");

        // The constructor reads appContext and notificationCenter right after requesting
        // injection, so both must already be registered with the injector.
        final Locale locale = appContext.getResources().getConfiguration().locale;
        final String currentUserLocale = locale.getCountry();
        // A locale with no country matches none of the entries, so the flag is false.
        localeInEuropeanEconomicArea = (currentUserLocale != null && Arrays.asList(EuropeanEconomicAreaCountryCodes).contains(currentUserLocale));

        // The observer is named by method string, so renaming appConfigUpdatedAfterLaunch must be
        // mirrored here.
        notificationCenter.addObserver(this, "appConfigUpdatedAfterLaunch", AndroidNotifications.AppConfigDidUpdateNotification);

        DependencyInjector.registerObject(this);
    }

    public void appConfigUpdatedAfterLaunch(Notification notification) {
        // Unsubscribing first means only the first config update starts a lookup; later updates
        // are ignored for the life of this instance.
        notificationCenter.removeObserver(this, AndroidNotifications.AppConfigDidUpdateNotification);
        AndroidUtils.runOnMainLooperAfterDelay(this::updateGeoLocation, 5.0f);
    }

    private void updateGeoLocation() {
        // On success, both values must be strings, or nothing is stored and an error event is
        // logged. Values saved by an earlier successful run then stay in effect.
        networkUtils.downloadJsonDictionaryFromUrl(SupportUtils.getGeoLocationUrl(), new NetworkUtils.JsonCompletionHandler() {
            @Override
            public void onSuccess(Map<String, Object> json) {
                Object countryCode = json.get("countryCode");
                Object region = json.get("region");

                if (countryCode != null && region != null && countryCode instanceof String && region instanceof String) {
                    keyValueStore.setString(GeoLocationCountryCodeKey, (String)countryCode);
                    keyValueStore.setString(GeoLocationRegionKey, (String)region);
                    // Recomputed here so the analytics properties reflect the newly stored region
                    // at once.
                    updateGeoLocationUserProperties();
                } else {
                    Map<String, Object> errorInfo = new HashMap<>();
                    errorInfo.put("Source", "ASGeoLocationService");
                    errorInfo.put("Type", "UpdateGeoLocationUnexpectedVals");
                    errorInfo.put("ErrorId", "bdka913sw");
                    analytics.trackEvent("Error", errorInfo);
                }
            }

            @Override
            public void onFailure(String errorType, Throwable error) {
                analytics.trackError("GeoLocationService/UpdateGeoLocationFailed");

                Map<String, Object> d = new HashMap<>();
                d.put("Source", "GeoLocationService");
                d.put("Type", "UpdateGeoLocationFailed");
                d.put("ErrorId", "ncil2osa");
                // An error without a message is reported with an empty description rather than
                // null.
                d.put("ErrorDescription", (error != null && error.getMessage() != null) ? error.getMessage() : "");
                analytics.trackEvent("Error", d);
            }
        });
    }

    /**
     * Example with stored country "US" and region "VA": CaliforniaUser is false and
     * RestrictedStateUser is true. GDPRUser still comes from the locale, not from the fetched
     * country.
     */
    private void updateGeoLocationUserProperties() {
        analytics.setUserProperty("CaliforniaUser", Boolean.toString(isStateUser("CA")));
        analytics.setUserProperty("CCPAOptOut", Boolean.toString(AndroidUtils.isRestrictedStateOptOutUser() && isStateUser("CA")));

        analytics.setUserProperty("RestrictedStateUser", Boolean.toString(isRestrictedStateUser()));
        analytics.setUserProperty("RestrictedStateOptOut", Boolean.toString(AndroidUtils.isRestrictedStateOptOutUser() && isRestrictedStateUser()));

        analytics.setUserProperty("GDPRUser", Boolean.toString(isEuropeanEconomicAreaUser()));
    }

    public boolean isRestrictedStateUser() {
        return isStateUser("CA", "CT", "VA", "CO");
    }

    /**
     * Matching is exact and case-sensitive. Before any successful fetch, both getters return "-",
     * so the result is false.
     */
    public boolean isStateUser(String... codes) {
        String country = getCountryCode();
        String region = getRegion();

        return country != null && region != null && country.equals("US") && Arrays.stream(codes).anyMatch(region::equals);
    }

    public boolean isEuropeanEconomicAreaUser() {
        if (AndroidDebugConstants.EuropeUser) {
            return true;
        }

        return localeInEuropeanEconomicArea;
    }

    /**
     * EuropeUser takes precedence over CaliforniaUser when both debug flags are on. The result is
     * "-" when nothing has been stored.
     */
    public String getCountryCode() {
        if (AndroidDebugConstants.EuropeUser) {
            return "FR";
        } else if (AndroidDebugConstants.CaliforniaUser) {
            return "US";
        }

        String code = keyValueStore.getString(GeoLocationCountryCodeKey);
        return (code == null) ? "-" : code;
    }

    /**
     * Follows the same override order and "-" fallback as getCountryCode, so the two getters
     * always agree on which debug persona applies.
     */
    public String getRegion() {
        if (AndroidDebugConstants.EuropeUser) {
            return "IDF";
        } else if (AndroidDebugConstants.CaliforniaUser) {
            return "CA";
        }

        String code = keyValueStore.getString(GeoLocationRegionKey);
        return (code == null) ? "-" : code;
    }

    /**
     * Replaces the store that getCountryCode and getRegion read from at call time.
     */
    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }
}
