package com.ixdaria.android.ads.providers;

import android.app.Activity;

import com.ixdaria.android.ads.FullscreenAdConfiguration;

/**
 * A source of fullscreen ads: loads one (the result goes to its request delegate) and shows it.
 */
public interface FullscreenAdProvider {

    void requestFullscreenAd(FullscreenAdConfiguration fullscreenAdConfiguration, Activity activity);

    void showFullscreenAd(Activity activity);
}
