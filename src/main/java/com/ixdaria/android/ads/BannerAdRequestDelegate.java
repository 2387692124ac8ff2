package com.ixdaria.android.ads;

/**
 * Hears how a banner provider's ad request ended.
 */
public interface BannerAdRequestDelegate {

    void onBannerAdLoaded();

    void onBannerAdFailedToLoad();
}
