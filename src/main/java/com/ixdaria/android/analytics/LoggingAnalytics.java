/*
 * Implements Analytics by writing each call as one info line to the logger named "Analytics", and
 * sends nothing anywhere else.
 */
package com.ixdaria.android.analytics;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes every event to the log.
 */
public class LoggingAnalytics implements Analytics {
    private static final Logger logger = LoggerFactory.getLogger("Analytics");

    @Override
    public void trackEvent(String eventName, Map<String, Object> parameters) {
        logger.info("Event {} {}", eventName, parameters);
    }

    @Override
    public void cacheEvent(String eventName, Map<String, Object> parameters) {
        // Nothing is held back: a cached event is logged at once, told apart from a tracked one
        // only by its prefix.
        logger.info("Cached event {} {}", eventName, parameters);
    }

    @Override
    public void trackError(String errorKey, Map<String, Object> parameters) {
        logger.info("Error {} {}", errorKey, parameters);
    }

    @Override
    public void trackError(String errorKey) {
        // Logs through the two-argument form with null parameters, which SLF4J prints as "null".
        trackError(errorKey, null);
    }

    @Override
    public void setUserProperty(String propertyName, String propertyValue) {
        logger.info("User property {}={}", propertyName, propertyValue);
    }
}
