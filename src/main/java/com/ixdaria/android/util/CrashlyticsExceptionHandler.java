package com.ixdaria.android.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixdaria.android.AndroidUtils;
import com.janoside.exception.ExceptionHandler;

/**
 * Sends handled exceptions to Crashlytics as non-fatals. Does nothing while Crashlytics is not
 * active.
 */
public class CrashlyticsExceptionHandler implements ExceptionHandler {

    @Override
    public void handleException(Throwable t) {
        if (t == null || !AndroidUtils.isCrashlyticsActive()) {
            return;
        }

        FirebaseCrashlytics.getInstance().recordException(t);
    }
}
