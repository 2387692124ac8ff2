package com.ixdaria.android.ads;

/**
 * Hears what a shown banner does: the user opens it, it displays, the user comes back.
 */
public interface BannerAdDelegate {

    void bannerAdWillBecomeActive();

    void bannerAdDidDisplay();

    void bannerAdFinished();
}
