/*
 * Wraps Google Firebase Analytics behind the app's Analytics interface. The constructor gets its
 * collaborators through DependencyInjector and creates and registers the Firebase instance. It
 * then sets consent and a personalized-ads user property from the user's ad choice, and gives
 * Crashlytics a stored random user id. Events pass an AppConfig on/off flag, have their names
 * cleaned to fit Firebase, and have their parameters turned into a Bundle in which timing numbers
 * become coarse bucket strings. Errors go out as an "Error" event carrying an "ErrorId" parameter.
 */
package com.ixdaria.android.analytics;

import android.content.Context;
import android.os.Bundle;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.util.RandomUtil;

import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseAnalytics implements Analytics {

    private static final Logger logger = LoggerFactory.getLogger("FirebaseAnalytics");

    public static final String FirebaseAnalyticsEventsActiveKey = "FirebaseAnalyticsEventsActive";
    public static final String FirebaseCrashlyticsUserIdKey = "FirebaseCrashlyticsUserIdKey";

    /**
     * Filled only through setFirebaseAnalytics. The constructor requests it under
     * "GoogleFirebaseAnalytics", the same id it then registers the new Firebase instance under.
     */
    private com.google.firebase.analytics.FirebaseAnalytics analytics;
    private AppConfig appConfig;
    private AppKeyValueStore keyValueStore;
    private Context appContext;

    public FirebaseAnalytics() {
        DependencyInjector.requestInjection(this, "GoogleFirebaseAnalytics", "firebaseAnalytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");

        // Relies on the injection requested above having already set appContext, since the context
        // is used right away.
        com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(appContext);
        DependencyInjector.registerObject(firebaseAnalytics, "GoogleFirebaseAnalytics");

        boolean allowsPersonalizedAds = AndroidUtils.allowsPersonalizedAds();

        firebaseAnalytics.setUserProperty("allow_personalized_ads", allowsPersonalizedAds ? "true" : "false");

        // Analytics storage and ad storage consent both follow the single personalized-ads answer,
        // so they are always granted or denied together.
        EnumMap<com.google.firebase.analytics.FirebaseAnalytics.ConsentType, com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.class);
        consentSettings.put(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, allowsPersonalizedAds ? com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED :
                com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED);
        consentSettings.put(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_STORAGE, allowsPersonalizedAds ? com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED :
                com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED);
        firebaseAnalytics.setConsent(consentSettings);

        // Collection is turned on whether or not personalized ads are allowed; only the consent
        // values differ.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // Registered so that trackEvent and trackError treat an unset flag as true.
        appConfig.registerDefaultValue(FirebaseAnalyticsEventsActiveKey, true);

        // persistent random user ID for Crashlytics, created on first use
        if (AndroidUtils.isCrashlyticsActive()) {
            String firebaseCrashlyticsUserId = keyValueStore.getString(FirebaseCrashlyticsUserIdKey);

            if (firebaseCrashlyticsUserId == null) {
                SecureRandom random = new SecureRandom();
                firebaseCrashlyticsUserId = RandomUtil.randomUuid(random).toString();
                keyValueStore.setString(FirebaseCrashlyticsUserIdKey, firebaseCrashlyticsUserId);
            }

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setUserId(firebaseCrashlyticsUserId);
        }
    }

    /**
     * Strips every character outside letters, digits and underscore. A result longer than 39
     * characters is cut to its last 39 with "Z" in front. Example: a 45-character name becomes "Z"
     * plus its final 39 characters, and "_start" becomes "Z_start". An empty result is returned
     * unchanged.
     */
    private String normalizeEventName(String sourceEventName) {
        String eventName = sourceEventName.replaceAll("\\W", "");

        if (eventName.length() > 39) {
            eventName = "Z" + eventName.substring(eventName.length() - 39, eventName.length());

            if (logger.isDebugEnabled()) {
                logger.debug("Event name '{}' being shortened for Firebase", sourceEventName);
            }
        }

        // After truncation the name already starts with "Z", so this step only changes names of 39
        // characters or fewer that begin with an underscore.
        if ((eventName.length() > 0) && (eventName.charAt(0) == '_')) {
            eventName = "Z" + eventName;
        }

        return eventName;
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> parameters) {
        // With the flag off the event is dropped entirely, parameters included.
        if (appConfig.getBoolean(FirebaseAnalyticsEventsActiveKey)) {
            Bundle bundle = prepareParams(parameters);

            eventName = normalizeEventName(eventName);
            analytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Nothing is cached: the event is sent at once, just as in trackEvent.
     */
    @Override
    public void cacheEvent(String eventName, Map<String, Object> parameters) {
        trackEvent(eventName, parameters);
    }

    @Override
    public void trackError(String errorKey, Map<String, Object> parameters) {
        // Copies the caller's map so that adding "ErrorId" never changes it; a null map yields an
        // event holding only the id. trackEvent checks the same flag again.
        if (appConfig.getBoolean(FirebaseAnalyticsEventsActiveKey)) {
            Map<String, Object> properties = new HashMap<>();

            if (parameters != null) {
                properties.putAll(parameters);
            }

            properties.put("ErrorId", errorKey);
            trackEvent("Error", properties);
        }
    }

    @Override
    public void trackError(String errorKey) {
        trackError(errorKey, null);
    }

    @Override
    public void setUserProperty(String propertyName, String propertyValue) {
        analytics.setUserProperty(propertyName, propertyValue);
    }

    /**
     * Only String values, and Number values whose keys end in "_ms" or "_sec", reach the Bundle;
     * other numbers and other types are skipped. Timing values lose their suffix and are stored as
     * the string AndroidUtils.groupingForValue returns for the chosen bucket size.
     */
    private Bundle prepareParams(Map<String, Object> parameters) {
        if (parameters == null) {
            return new Bundle();
        }

        Bundle bundle = new Bundle();

        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() instanceof String) {
                bundle.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Number) {
                // Millisecond bucket size is 100 up to 1000, 250 above 1000 and 2500 above 10000.
                // Example: "load_ms" = 4200 is stored under "load" with bucket size 250.
                if (entry.getKey().endsWith("_ms")) {
                    // longValue drops any fraction, so 1.9 counts as 1.
                    long ms = ((Number) entry.getValue()).longValue();
                    int grouping = 100;

                    if (ms > 1000) {
                        grouping = 250;
                    }

                    if (ms > 10000) {
                        grouping = 2500;
                    }

                    bundle.putString(entry.getKey().substring(0, entry.getKey().length() - 3), AndroidUtils.groupingForValue(ms, grouping));
                } else if (entry.getKey().endsWith("_sec")) {
                    long seconds = ((Number) entry.getValue()).longValue();
                    int grouping = 15;

                    if (seconds > 120) {
                        grouping = 60;
                    }

                    if (seconds > 1200) {
                        grouping = 600;
                    }

                    bundle.putString(entry.getKey().substring(0, entry.getKey().length() - 4), AndroidUtils.groupingForValue(seconds, grouping));
                }
            }
        }

        return bundle;
    }

    // -------------------------------------------------------------------------
    // Dependency Injection Setters
    // -------------------------------------------------------------------------

    public void setFirebaseAnalytics(com.google.firebase.analytics.FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
}
