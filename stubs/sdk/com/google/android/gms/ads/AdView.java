// Stand-in for the Google Mobile Ads SDK's banner view: an empty view whose every load answers no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdView extends FrameLayout {

    private static final Logger logger = LoggerFactory.getLogger(AdView.class.getSimpleName());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
    }

    /**
     * No network stands behind this view: the listener set now hears "no fill" on the main thread.
     */
    public void loadAd(AdRequest adRequest) {
        logger.debug("Load {} ad for {}: no fill", adSize, adUnitId);
        mainHandler.post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return null;
    }

    public boolean isCollapsible() {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}
