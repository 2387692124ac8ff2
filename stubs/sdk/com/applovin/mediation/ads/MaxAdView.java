// Stand-in for AppLovin MAX's banner view: an empty view whose every load answers no fill.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxAdView extends View {

    private static final Logger logger = LoggerFactory.getLogger(MaxAdView.class.getSimpleName());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId) {
        // As in the SDK, the view is built without a context: it takes the one AppLovinSdk.getInstance was given.
        super(AppLovinSdk.applicationContext());
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * The listener set now hears "no fill" on the main thread.
     */
    public void loadAd() {
        logger.debug("Load banner for {}: no fill", adUnitId);
        MaxAdViewAdListener listener = this.listener;
        mainHandler.post(() -> {
            if (listener != null && listener == this.listener) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
            }
        });
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        listener = null;
    }
}
