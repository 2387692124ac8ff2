// Stand-in for the Firebase Crashlytics SDK: logs what it is given through android.util.Log and sends nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        this.userId = identifier;
        Log.d(TAG, "User id set to " + identifier);
    }

    /**
     * Only strings are taken here, while the SDK also takes boolean, int, long, float and double
     * values.
     */
    public void setCustomKey(String key, String value) {
        Log.d(TAG, "Custom key " + key + " = " + value);
    }

    public void log(String message) {
        Log.d(TAG, "[user " + userId + "] " + message);
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null, ignored");
            return;
        }

        Log.w(TAG, "[user " + userId + "] Non-fatal exception recorded", throwable);
    }
}
