/*
 * Fans each Analytics call out to the added delegates in the order they were added; with none
 * added, every call does nothing.
 */
package com.ixdaria.android.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every call on to each added Analytics, in the order they were added.
 */
public class DelegatingAnalytics implements Analytics {
    /**
     * Copy-on-write, so a delegate added while a call is looping, even from another thread, raises
     * no ConcurrentModificationException and only receives later calls.
     */
    private final List<Analytics> analyticsList = new CopyOnWriteArrayList<>();

    /**
     * Adding the same instance twice makes it receive every call twice.
     */
    public void addAnalytics(Analytics analytics) {
        analyticsList.add(analytics);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> parameters) {
        // An exception from one delegate ends the loop, so delegates after it miss that call; all
        // delegates receive the same parameters map instance.
        for (Analytics analytics : analyticsList) {
            analytics.trackEvent(eventName, parameters);
        }
    }

    @Override
    public void cacheEvent(String eventName, Map<String, Object> parameters) {
        for (Analytics analytics : analyticsList) {
            analytics.cacheEvent(eventName, parameters);
        }
    }

    @Override
    public void trackError(String errorKey, Map<String, Object> parameters) {
        for (Analytics analytics : analyticsList) {
            analytics.trackError(errorKey, parameters);
        }
    }

    @Override
    public void trackError(String errorKey) {
        for (Analytics analytics : analyticsList) {
            analytics.trackError(errorKey);
        }
    }

    @Override
    public void setUserProperty(String propertyName, String propertyValue) {
        for (Analytics analytics : analyticsList) {
            analytics.setUserProperty(propertyName, propertyValue);
        }
    }
}
