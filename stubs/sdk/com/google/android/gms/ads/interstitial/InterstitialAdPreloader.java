// Stand-in for the Google Mobile Ads SDK's interstitial preloader: every preload answers no fill, so no ad is ever available.
package com.google.android.gms.ads.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InterstitialAdPreloader {

    private static final Logger logger = LoggerFactory.getLogger(InterstitialAdPreloader.class.getSimpleName());

    private InterstitialAdPreloader() {
    }

    /**
     * The callback hears "no fill" on the main thread.
     */
    public static boolean start(String preloadId, PreloadConfiguration preloadConfiguration, PreloadCallbackV2 callback) {
        logger.debug("Preload {}: no fill", preloadId);
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToPreload(preloadId, new AdError(3, "No fill.", "com.google.android.gms.ads")));
        return true;
    }

    public static boolean isAdAvailable(String preloadId) {
        return false;
    }

    public static InterstitialAd pollAd(String preloadId) {
        return null;
    }
}
