package com.ixdaria.android.analytics;

import java.util.Map;

/**
 * Where the app reports its events, errors and user properties. Parameters may be null.
 */
public interface Analytics {
    void trackEvent(String eventName, Map<String, Object> parameters);

    /**
     * An event that may be sent later, together with others.
     */
    void cacheEvent(String eventName, Map<String, Object> parameters);

    void trackError(String errorKey, Map<String, Object> parameters);

    void trackError(String errorKey);

    void setUserProperty(String propertyName, String propertyValue);
}
