// Stand-in for the Google Mobile Ads SDK's entry point: starts nothing, reports no adapters, keeps volume and mute.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileAds {

    private static final Logger logger = LoggerFactory.getLogger(MobileAds.class.getSimpleName());

    private static final InitializationStatus initializationStatus = new InitializationStatus();

    private MobileAds() {
    }

    /**
     * As in the SDK, the listener hears the outcome on the main thread: here at once, with no adapters.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        logger.debug("Initialize");
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(initializationStatus));
    }

    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }

    public static void setAppVolume(float volume) {
        logger.debug("App volume {}", volume);
    }

    public static void setAppMuted(boolean muted) {
        logger.debug("App muted {}", muted);
    }

    /**
     * There is no inspector here: the listener hears, on the main thread, that it failed to load.
     */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        logger.debug("Open ad inspector: not available");
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdInspectorClosed(
                new AdInspectorError(AdInspectorError.ERROR_CODE_FAILED_TO_LOAD, "The ad inspector is not available in this build.", "com.google.android.gms.ads")));
    }

    public static String getVersion() {
        return "0.0.0 (stand-in)";
    }
}
