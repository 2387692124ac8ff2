// Stand-in for the AppLovin SDK: starts nothing and reports itself started at once.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppLovinSdk {

    private static final Logger logger = LoggerFactory.getLogger(AppLovinSdk.class.getSimpleName());

    public static final String VERSION = "0.0.0 (stand-in)";

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private Context context;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }

        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * This stand-in's own link: MAX ad views are built without a context and take the one the SDK
     * was last asked with.
     */
    public static synchronized Context applicationContext() {
        return instance.context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /**
     * There is no mediation behind this stand-in, so there is nothing to debug: it only logs.
     */
    public void showMediationDebugger() {
        logger.debug("Mediation debugger: not available");
    }

    /**
     * The listener hears the start on the main thread.
     */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        logger.debug("Initialize {}", configuration);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public interface SdkInitializationListener {

        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
