// Stand-in for the Firebase Analytics SDK: keeps user properties and consent in memory, logs events through android.util.Log, sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the SDK, no property or event name is checked against its length limits, so oversized
 * names and values are kept and logged exactly as given.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new ConcurrentHashMap<>();
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }

        return instance;
    }

    public void setUserProperty(String name, String value) {
        // As in the SDK, a null value clears the property.
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }

        Log.d(TAG, "User property " + name + " = " + value);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        synchronized (consent) {
            consent.putAll(consentSettings);
        }

        Log.d(TAG, "Consent set: " + consentSettings);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
        Log.d(TAG, "Analytics collection enabled: " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        // Events are dropped while collection is disabled.
        if (!collectionEnabled) {
            return;
        }

        Log.d(TAG, "Event " + name + " " + params + " (user properties " + userProperties + ")");
    }

    public static final class Event {

        public static final String AD_IMPRESSION = "ad_impression";

        private Event() {
        }
    }

    public static final class Param {

        public static final String AD_FORMAT = "ad_format";
        public static final String AD_PLATFORM = "ad_platform";
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_UNIT_NAME = "ad_unit_name";
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";

        private Param() {
        }
    }

    /**
     * The SDK's enum also has AD_USER_DATA and AD_PERSONALIZATION, but only these two exist here.
     */
    public enum ConsentType {
        AD_STORAGE,
        ANALYTICS_STORAGE
    }

    public enum ConsentStatus {
        GRANTED,
        DENIED
    }
}
