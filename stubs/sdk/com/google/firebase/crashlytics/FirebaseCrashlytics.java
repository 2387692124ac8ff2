// Stand-in for the Firebase Crashlytics SDK: logs what it is given through slf4j and sends nothing.
package com.google.firebase.crashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseCrashlytics {

    private static final Logger logger = LoggerFactory.getLogger(FirebaseCrashlytics.class.getSimpleName());

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        this.userId = identifier;
        logger.debug("User id set to {}", identifier);
    }

    public void setCustomKey(String key, String value) {
        logger.debug("Custom key {} = {}", key, value);
    }

    public void log(String message) {
        logger.debug("[user {}] {}", userId, message);
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            logger.warn("recordException called with null, ignored");
            return;
        }

        logger.warn("[user {}] Non-fatal exception recorded", userId, throwable);
    }
}
