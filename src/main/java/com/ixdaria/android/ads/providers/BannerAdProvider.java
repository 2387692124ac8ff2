package com.ixdaria.android.ads.providers;

import android.app.Activity;
import android.view.View;

import com.ixdaria.android.ads.BannerAdConfiguration;

/**
 * A source of banner ads: builds the view that shows them and pauses, resumes and disposes of it.
 */
public interface BannerAdProvider {

    View buildAndStartAutorefreshingAdView(Activity activity, BannerAdConfiguration bannerAdConfiguration);

    void pauseAdRefreshes();

    void resumeAdRefreshes();

    void onAdDisposed(View adView);
}
