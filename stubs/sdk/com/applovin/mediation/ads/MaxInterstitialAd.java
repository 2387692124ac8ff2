// Stand-in for AppLovin MAX's interstitial: every load answers no fill, so it is never ready.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxInterstitialAd {

    private static final Logger logger = LoggerFactory.getLogger(MaxInterstitialAd.class.getSimpleName());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * The listener set now hears "no fill" on the main thread.
     */
    public void loadAd() {
        logger.debug("Load interstitial for {}: no fill", adUnitId);
        MaxAdListener listener = this.listener;
        mainHandler.post(() -> {
            if (listener != null && listener == this.listener) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void showAd(Activity activity) {
    }

    public void destroy() {
        listener = null;
    }
}
