/*
 * Fullscreen provider that never fails. A request is reported as loaded immediately, and showing
 * it launches HouseFullscreenAdActivity from the given activity. The only delegate callbacks this
 * class makes are the loaded notice and the will-show notice. It makes no dismissal call itself.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.Intent;

import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.ads.view.HouseFullscreenAdActivity;

/**
 * Provider that simply shows the house fullscreen ad activity.
 */
public class HouseFullscreenAdProvider implements FullscreenAdProvider
{
    /**
     * Final, because both delegates are fixed for the life of the provider and are called without
     * null checks.
     */
    private final FullscreenAdRequestDelegate fullscreenAdRequestDelegate;
    private final FullscreenAdDelegate fullscreenAdDelegate;

    // --------------------------------------------------------------------------------------------
    //
    // C'tor
    //
    // --------------------------------------------------------------------------------------------

    /**
     * Create a new {@link HouseFullscreenAdProvider} instance.
     *
     * @param fullscreenAdRequestDelegate fullscreen ad request delegate
     * @param fullscreenAdDelegate        fullscreen ad delegate
     */
    public HouseFullscreenAdProvider(FullscreenAdRequestDelegate fullscreenAdRequestDelegate, FullscreenAdDelegate fullscreenAdDelegate)
    {
        this.fullscreenAdRequestDelegate = fullscreenAdRequestDelegate;
        this.fullscreenAdDelegate = fullscreenAdDelegate;
    }

    // --------------------------------------------------------------------------------------------
    //
    // FullscreenAdProvider Implementation
    //
    // --------------------------------------------------------------------------------------------
    
    @Override
    public void requestFullscreenAd(FullscreenAdConfiguration fullscreenAdConfiguration, Activity activity)
    {
        // always succeeds
        fullscreenAdRequestDelegate.onFullscreenAdLoaded();
    }

    @Override
    public void showFullscreenAd(Activity activity)
    {
        // Will-show is sent before the activity is started, unlike the AdMob provider, which waits
        // for the SDK's shown callback.
        fullscreenAdDelegate.fullscreenAdWillShow();

        // An explicit intent for the house ad activity, started from the caller's activity as a
        // normal activity launch.
        Intent houseAdIntent = new Intent(activity, HouseFullscreenAdActivity.class);
        activity.startActivity(houseAdIntent);
    }
}
