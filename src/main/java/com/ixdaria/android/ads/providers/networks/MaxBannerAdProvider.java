/*
 * Builds a fixed-size AppLovin MAX banner view, starts it loading, and passes the SDK's listener
 * callbacks on to two delegates. Load success and load failure go to the request delegate, while
 * expand, collapse and display failure go to the banner delegate. The provider listens on the
 * single view held in adView, so pause, resume and disposal act only on that view. Each successful
 * load is also reported to the ad network tracker, Firebase and AppsFlyer, and two config flags
 * gate the Firebase events.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.MediationNetwork;
import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdNetworkTracker;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.janoside.exception.ExceptionHandler;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxBannerAdProvider implements BannerAdProvider, MaxAdViewAdListener {

    /**
     * Config keys for the flags read in onAdLoaded; the constructor registers both with a default
     * of true, so both Firebase events are sent unless config turns them off.
     */
    private static final String FirebaseImpressionTrackingEnabled = "Max.Banner.FirebaseImpressionTrackingEnabled";
    private static final String AstarImpressionDuplicateEventsEnabled = "Max.Banner.AstarImpressionDuplicateEventsEnabled";

    private static final Logger logger = LoggerFactory.getLogger("MaxBannerAdProvider");

    @SuppressWarnings("unused")
    private FrameLayout bannerParent = null;
    /**
     * The one live banner. It is replaced on each build, cleared by onAdDisposed, and null before
     * the first build and after disposal.
     */
    private MaxAdView adView;
    private BannerAdRequestDelegate bannerAdRequestDelegate;
    private BannerAdDelegate bannerAdDelegate;
    private ExceptionHandler exceptionHandler;
    private AppConfig appConfig;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The injection requests must fill appConfig before the default registrations below, because
     * this constructor dereferences it right away.
     */
    public MaxBannerAdProvider(BannerAdRequestDelegate requestDelegate, BannerAdDelegate delegate) {

        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "GoogleFirebaseAnalytics", "firebaseAnalytics");

        bannerAdRequestDelegate = requestDelegate;
        bannerAdDelegate = delegate;

        appConfig.registerDefaultValue(FirebaseImpressionTrackingEnabled, true);
        appConfig.registerDefaultValue(AstarImpressionDuplicateEventsEnabled, true);
    }

    @Override
    public View buildAndStartAutorefreshingAdView(Activity context, BannerAdConfiguration config) {

        String publisherId = getAdUnitId(context.getResources(), config);

        // Obtains the SDK instance with the application context before the ad view is created; the
        // returned instance is not kept.
        AppLovinSdk.getInstance(context.getApplicationContext());

        adView = new MaxAdView(publisherId);
        adView.setListener(this);

        // FrameLayout.LayoutParams takes these values as pixel sizes.
        int width = 320;
        int height = 50;
        if (AdManagementUtil.screenCanAccommodate728x90()) {
            width = 728;
            height = 90;
        }

        adView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        adView.setBackgroundColor(Color.BLACK);

        // Load the first ad
        adView.loadAd();

        return adView;
    }

    @Override
    public void onAdDisposed(View adView) {

        if (this.adView == adView) {
            this.adView.setListener(null);
            this.adView.destroy();
            this.adView = null;
        }
    }

    @Override
    public void pauseAdRefreshes() {

        logger.debug("pauseAdRefreshes");

        if (adView != null) {
            adView.stopAutoRefresh();
        }
    }

    @Override
    public void resumeAdRefreshes() {

        logger.debug("resumeAdRefreshes");

        if (adView != null) {
            adView.startAutoRefresh();
        }
    }

    /**
     * A "TestAdUnitId" entry in the debug properties overrides the resource ids, and its value is
     * cast to String. Without it, the tablet or phone unit is chosen by the same screen test that
     * sets the view size.
     */
    private String getAdUnitId(Resources resources, BannerAdConfiguration config) {

        if (config.getDebugProperties().containsKey("TestAdUnitId")) {
            String testId = (String) config.getDebugProperties().get("TestAdUnitId");

            logger.info("Using test ad unit id: {}", testId);

            return testId;
        }

        if (AdManagementUtil.screenCanAccommodate728x90()) {
            return resources.getString(R.string.publisher_id_max_tablet_728x90);
        }

        return resources.getString(R.string.publisher_id_max_phone_320x50);
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        logger.debug("Max.Banner: Ad loaded");

        if (AndroidDebugConstants.ShowDebugHud) {
            if (DebugHud.ShowAdLoadsAndShows) {
                DebugHud.setValue("Ads", "max.banner.load", maxAd.getNetworkName(), -1);
            }
        }

        try {
            AdNetworkTracker tracker = (AdNetworkTracker) DependencyInjector.getObjectWithClass(AdNetworkTracker.class);
            tracker.adDidLoadForMediator(maxAd.getNetworkName(), "max", "banner", MaxUtils.buildNetworkData(maxAd));

            if (appConfig.getBoolean(FirebaseImpressionTrackingEnabled)) {
                String source = maxAd.getNetworkName();
                // Matches AdMob case-insensitively, so "Google AdMob" and "ADMOB" both become
                // "admob"; other network names pass through unchanged.
                if (source.toLowerCase().equals("google admob") || source.toLowerCase().equals("admob")) {
                    source = "admob";
                }

                // Both Firebase events below share this Bundle, so the duplicate event carries
                // identical parameters, with revenue given in USD.
                Bundle params = new Bundle();
                params.putString("ad_platform", "appLovin");
                params.putString("ad_source", source);
                params.putString("ad_format", maxAd.getFormat().getLabel());
                params.putString("ad_unit_name", maxAd.getAdUnitId());
                params.putDouble("value", maxAd.getRevenue());
                params.putString("currency", "USD");

                firebaseAnalytics.logEvent("ad_impression", params);

                if (appConfig.getBoolean(AstarImpressionDuplicateEventsEnabled)) {
                    firebaseAnalytics.logEvent("astar_ad_impression", params);
                }
            }

            AppsFlyerAnalytics.trackAdRevenue(MediationNetwork.APPLOVIN_MAX, maxAd.getFormat().getLabel(), maxAd.getNetworkName(), maxAd.getRevenue(), "USD");
            // The double-brace initializer creates an anonymous HashMap subclass whose instance
            // block fills the three keys from maxAd.
            AppsFlyerAnalytics.trackEvent("af_ad_view", new HashMap<String, Object>() {{
                put("af_adrev_ad_type", maxAd.getFormat().getLabel());
                put("af_adrev_network_name", "AppLovin");
                put("af_adrev_mediated_network_name", maxAd.getNetworkName());
            }});

        } catch (Throwable e) {
            exceptionHandler.handleException(e);
        }

        if (this.bannerAdRequestDelegate != null) {
            this.bannerAdRequestDelegate.onBannerAdLoaded();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {

        if (AndroidDebugConstants.ShowDebugHud) {
            if (DebugHud.ShowAdLoadsAndShows) {
                DebugHud.setValue("Ads", "max.banner.show", maxAd.getNetworkName(), -1);
            }
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        logger.debug("Max.Banner: clicked");

        AppsFlyerAnalytics.trackEvent("af_ad_click", new HashMap<String, Object>() {{
            put("af_adrev_ad_type", ad.getFormat().getLabel());
            put("af_adrev_network_name", "AppLovin");
            put("af_adrev_mediated_network_name", ad.getNetworkName());
        }});
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        logger.debug("Max.Banner: Ad load failed - {}", maxError);

        if (this.bannerAdRequestDelegate != null) {
            this.bannerAdRequestDelegate.onBannerAdFailedToLoad();
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        logger.debug("Max.Banner: Ad display failed - {}", maxError);

        if (this.bannerAdDelegate != null) {
            this.bannerAdDelegate.bannerAdFinished();
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        logger.debug("Max.Banner: Expanded");

        if (this.bannerAdDelegate != null) {
            this.bannerAdDelegate.bannerAdWillBecomeActive();
        }
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        logger.debug("Max.Banner: Collapsed");

        if (this.bannerAdDelegate != null) {
            this.bannerAdDelegate.bannerAdFinished();
        }
    }

    /**
     * Setters for the collaborators that the constructor asks DependencyInjector to supply.
     */
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }
}
