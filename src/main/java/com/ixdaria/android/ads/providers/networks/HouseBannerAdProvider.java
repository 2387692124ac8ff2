/*
 * Provides a banner that never contacts an ad network. It builds a themed view with a fixed
 * "remove ads" message and reports it as loaded right away. The pause, resume and dispose hooks do
 * nothing because the view has no refresh cycle or resources to release. Both delegates are stored
 * at construction, but only the request delegate is ever called.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdaria.android.Resources;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;

/**
 * Provider that simply shows a static house banner with a "remove ads" message.
 */
public class HouseBannerAdProvider implements BannerAdProvider
{
    /**
     * Receives the loaded notice each time a banner view is built. The banner delegate is stored
     * but not called in this class.
     */
    private BannerAdRequestDelegate bannerAdRequestDelegate;
    private BannerAdDelegate bannerAdDelegate;

    // --------------------------------------------------------------------------------------------
    //
    // C'tor
    //
    // --------------------------------------------------------------------------------------------

    /**
     * Create a new {@link HouseBannerAdProvider} instance.
     *
     * @param bannerAdRequestDelegate banner ad request delegate
     * @param bannerAdDelegate        banner ad delegate
     */
    public HouseBannerAdProvider(BannerAdRequestDelegate bannerAdRequestDelegate, BannerAdDelegate bannerAdDelegate)
    {
        this.bannerAdRequestDelegate = bannerAdRequestDelegate;
        this.bannerAdDelegate = bannerAdDelegate;
    }

    // --------------------------------------------------------------------------------------------
    //
    // BannerAdProvider Implementation
    //
    // --------------------------------------------------------------------------------------------

    /**
     * Ignored
     */
    public void pauseAdRefreshes()
    {

    }

    /**
     * Ignored
     */
    public void resumeAdRefreshes()
    {

    }

    /**
     * Shows a static house banner and reports it as loaded.
     *
     * @param activity     activity
     * @param bannerConfig banner config
     */
    public View buildAndStartAutorefreshingAdView(Activity activity, BannerAdConfiguration bannerConfig)
    {
        // The background uses the app's theme color so the house banner matches the rest of the
        // UI.
        FrameLayout adView = new FrameLayout(activity);
        adView.setBackgroundColor(Resources.color(R.color.astartheme_color));

        String adText = "Remove ads at any time from the Options menu\n" +
                "Thanks for playing!";

        TextView tv = new TextView(activity);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setText(adText);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setShadowLayer(3, 1, 2, Color.BLACK);
        tv.setTextColor(Color.WHITE);
        // The size comes from a dimen resource converted to dp and applied in dip units, so it
        // scales with screen density.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Resources.dimenDp(R.dimen.house_ad_text_size));

        // MATCH_PARENT in both directions lets the centered text fill whatever space the banner
        // slot gives the frame.
        adView.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The loaded callback fires synchronously, before the caller receives the view, so the
        // caller must handle it while this method is still running.
        bannerAdRequestDelegate.onBannerAdLoaded();

        return adView;
    }

    /**
     * Ignored
     */
    @Override
    public void onAdDisposed(View adView)
    {

    }
}
