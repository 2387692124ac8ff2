/*
 * Supplies config values from a JSON dictionary downloaded from a URL. The typed getters return a
 * Firebase Remote Config value instead when the Firebase flag is on and the key has a server
 * value. refresh() replaces the whole map, then optionally waits for a Firebase fetch with a
 * timeout. It finishes by recording the time, posting AppConfigDidUpdateNotification and calling
 * the completion handler once. refreshIfNeeded() skips the download while the last successful
 * update is younger than the refresh interval. The constructor registers the instance under
 * "AppConfig" and registers its own defaults.
 */
package com.ixdaria.android.config;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.janoside.exception.ExceptionHandler;

import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Config downloaded from a URL, with values optionally overridden by Firebase Remote Config.
 * Posts notifications through NotificationCenter when a refresh succeeds or fails.
 */
public class AppConfig extends Config {

    private static final String AppConfigFirebaseRemoteConfigEnabledKey = "AppConfigFirebaseRemoteConfigEnabled";
    private static final String ASAppConfigFirebaseRemoteConfigRefreshTimeoutSecondsKey = "ASAppConfigFirebaseRemoteConfigRefreshTimeoutSeconds";
    private static final String AppConfigRefreshSecondsKey = "AppConfigRefreshSeconds";
    private boolean initialized;
    /**
     * Set after the first attempt whether it failed or succeeded, so callers waiting on startup
     * can proceed either way.
     */
    private boolean initialRefreshCompleted;
    private String configUrl;
    /**
     * 0 means no successful refresh yet; timeSinceLastUpdatedMillis treats it as infinitely old.
     */
    private long lastUpdated;
    private ExceptionHandler exceptionHandler;
    protected NotificationCenter notificationCenter;
    private NetworkUtils networkUtils;
    private Analytics analytics;

    public AppConfig(String configUrlIn) {
        super();

        this.configUrl = configUrlIn;

        // DebugConfig requests this instance by the name "AppConfig".
        DependencyInjector.registerObject(this, "AppConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");

        this.lastUpdated = 0L;
        this.initialized = false;
        this.initialRefreshCompleted = false;

        // Defaults: refresh every 3600 s, Firebase enabled, and a Firebase timeout of 5.
        this.registerDefaultValue(AppConfigRefreshSecondsKey, 3600);
        registerDefaultValue(AppConfigFirebaseRemoteConfigEnabledKey, true);
        registerDefaultValue(ASAppConfigFirebaseRemoteConfigRefreshTimeoutSecondsKey, 5);
        // Firebase returns its cached values for up to an hour between real fetches. The settings
        // call is asynchronous and is not awaited.
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
    }

    /**
     * Refresh for callers that do not need the result.
     */
    public void refresh() {
        refresh(new SuccessCompletionHandler() {
            @Override
            public void onCompleted(boolean success) {
                // Do nothing, we just don't care.
            }
        });
    }

    public void refresh(SuccessCompletionHandler completionHandler) {
        networkUtils.downloadJsonDictionaryFromUrl(this.configUrl, new NetworkUtils.JsonCompletionHandler() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                logger.error("Failed downloading config {}", message);

                // lastUpdated is left unchanged, so the next refreshIfNeeded tries again.
                initialRefreshCompleted = true;
                notificationCenter.postNotification("AppConfigDidFailToUpdateNotification", AppConfig.this, null);
                if (completionHandler != null) {
                    completionHandler.onCompleted(false);
                }
            }

            @Override
            public void onSuccess(Map<String, Object> data) {
                logger.trace("Refreshing AppConfig...");

                // Keys missing from the new data are dropped. The lock means code that also locks
                // configMap sees the old or the new contents, never a mix.
                synchronized (configMap) {
                    configMap.clear();
                    configMap.putAll(data);
                }

                // The completion runnable can run twice: once from the timeout and once when
                // Firebase finally completes. This flag limits the handler to one call, but the
                // time and the notification are updated both times. For example, a 5 s timeout
                // followed by a fetch that ends at 7 s posts two notifications and calls the
                // handler once.
                final MutableBoolean completed = new MutableBoolean(false);

                final Runnable onCompleteRunnable = () -> {
                    lastUpdated = System.currentTimeMillis();
                    initialized = configMap != null;
                    initialRefreshCompleted = true;

                    notificationCenter.postNotification("AppConfigDidUpdateNotification", AppConfig.this, null);

                    if (!completed.booleanValue()) {
                        completed.setTrue();
                        if (completionHandler != null) {
                            completionHandler.onCompleted(true);
                        }
                    }
                };

                // Refresh the Firebase config
                if (isFirebaseRemoteConfigEnabled()) {
                    logger.debug("Firebase Remote Config enabled");

                    // Set when the fetch completes, so a later timeout does nothing.
                    final MutableBoolean firebaseRefreshComplete = new MutableBoolean(false);

                    // Prevent Firebase from blocking the UI forever
                    // Just take the timeout after N seconds and give up on using Firebase's values
                    final int sec = getInteger(ASAppConfigFirebaseRemoteConfigRefreshTimeoutSecondsKey);
                    AndroidUtils.runOnMainLooperAfterDelay(() -> {
                        if (!firebaseRefreshComplete.booleanValue()) {
                            logger.warn("Firebase Remote Config failed to refresh before timeout");

                            onCompleteRunnable.run();

                            // The Crashlytics report and the analytics event are both recorded
                            // only when Crashlytics is active.
                            if (AndroidUtils.isCrashlyticsActive()) {
                                final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.recordException(new Exception("Firebase Remote Config failed to refresh before timeout"));

                                analytics.trackEvent("Error/FirebaseRemoteConfigTimeout", null);
                            }
                        }
                    }, sec);

                    final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                    // An on-complete listener fires on both success and failure. A failed fetch
                    // still completes the refresh, using the downloaded values.
                    firebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                logger.debug("Firebase Remote Config fetch complete");

                                firebaseRefreshComplete.setTrue();

                                onCompleteRunnable.run();
                            }
                        });
                } else {
                    // Without Firebase, the refresh finishes at once in the download callback.
                    onCompleteRunnable.run();
                }
            }
        });
    }

    public void refreshIfNeeded(SuccessCompletionHandler completionHandler) {
        int refreshSeconds = getInteger(AppConfigRefreshSecondsKey);

        // The milliseconds are truncated to seconds. For example, 1800 s since the last update
        // with a 3600 s interval reports success without any network call. With no update yet,
        // Long.MAX_VALUE / 1000 always forces a refresh.
        if (timeSinceLastUpdatedMillis() / 1000 < refreshSeconds) {
            if (completionHandler != null) {
                completionHandler.onCompleted(true);
            }

            return;
        }

        refresh(completionHandler);
    }

    protected long timeSinceLastUpdatedMillis() {
        if (lastUpdated != 0) {
            return System.currentTimeMillis() - lastUpdated;
        }

        return Long.MAX_VALUE;
    }

    protected boolean isFirebaseRemoteConfigEnabled() {
        // Uses super so the flag comes only from downloaded or default values. Going through this
        // class's getBoolean would call this method again.
        return super.getBoolean(AppConfigFirebaseRemoteConfigEnabledKey);
    }

    public boolean getBoolean(String key) {
        // Firebase wins only when the value's source is the server; Firebase defaults and static
        // defaults fall through to the downloaded value.
        return isFirebaseRemoteConfigEnabled() && FirebaseRemoteConfig.getInstance().getValue(key).getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
                ? FirebaseRemoteConfig.getInstance().getBoolean(key) : super.getBoolean(key);
    }

    @Override
    public float getFloat(String key) {
        // Firebase stores numbers as doubles, so the value is narrowed to float.
        return isFirebaseRemoteConfigEnabled() && FirebaseRemoteConfig.getInstance().getValue(key).getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
                ? (float)FirebaseRemoteConfig.getInstance().getDouble(key) : super.getFloat(key);
    }

    @Override
    public int getInteger(String key) {
        // The long is narrowed to int, so out-of-range values wrap, e.g. 4294967297 becomes 1.
        return isFirebaseRemoteConfigEnabled() && FirebaseRemoteConfig.getInstance().getValue(key).getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
                ? (int)FirebaseRemoteConfig.getInstance().getLong(key) : super.getInteger(key);
    }

    @Override
    public String getString(String key) {
        return isFirebaseRemoteConfigEnabled() && FirebaseRemoteConfig.getInstance().getValue(key).getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
                ? FirebaseRemoteConfig.getInstance().getString(key) : super.getString(key);
    }

    @Override
    public boolean hasKey(String key) {
        // The local key is checked first, so Firebase is queried only when the key is absent
        // locally.
        return super.hasKey(key) || isFirebaseRemoteConfigEnabled() && FirebaseRemoteConfig.getInstance().getValue(key).getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Set only by a completed successful refresh, never by a failed download.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitialRefreshCompleted() {
        return initialRefreshCompleted;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
