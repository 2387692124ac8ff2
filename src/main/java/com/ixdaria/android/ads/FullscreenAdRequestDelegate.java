package com.ixdaria.android.ads;

/**
 * Hears how a fullscreen provider's ad request ended.
 */
public interface FullscreenAdRequestDelegate {

    void onFullscreenAdLoaded();

    void onFullscreenAdFailedToLoad();
}
