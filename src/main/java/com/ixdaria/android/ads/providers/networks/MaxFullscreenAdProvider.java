/*
 * Loads and shows AppLovin MAX interstitials, keeping one MaxInterstitialAd in interstitialAd and
 * passing its listener callbacks on to two delegates. A caller requests an ad and waits for
 * onFullscreenAdLoaded or onFullscreenAdFailedToLoad on the request delegate, then calls
 * showFullscreenAd. The fullscreen delegate then hears fullscreenAdWillShow and later
 * fullscreenAdWasDismissed. Loads are reported only to the ad network tracker; impressions and
 * revenue go to Firebase and AppsFlyer on display, with two config flags gating the Firebase
 * events.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.MediationNetwork;
import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdNetworkTracker;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.exception.ExceptionHandler;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxFullscreenAdProvider implements FullscreenAdProvider, MaxAdListener {

    /**
     * Config keys read in onAdDisplayed; the constructor defaults both to true.
     */
    private static final String FirebaseImpressionTrackingEnabled = "Max.Fullscreen.FirebaseImpressionTrackingEnabled";
    private static final String AstarImpressionDuplicateEventsEnabled = "Max.Fullscreen.AstarImpressionDuplicateEventsEnabled";

    private static final Logger logger = LoggerFactory.getLogger("MaxFullscreenAdProvider");

    /**
     * Holds only the most recent request; each requestFullscreenAd destroys the previous ad before
     * replacing it.
     */
    private MaxInterstitialAd interstitialAd;
    private FullscreenAdRequestDelegate fullscreenAdRequestDelegate;
    private FullscreenAdDelegate fullscreenAdDelegate;
    private ExceptionHandler exceptionHandler;
    private AppConfig appConfig;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * appConfig must be filled by the injection requests before it is used just below.
     */
    public MaxFullscreenAdProvider(FullscreenAdRequestDelegate requestDelegate, FullscreenAdDelegate delegate) {

        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "GoogleFirebaseAnalytics", "firebaseAnalytics");

        fullscreenAdRequestDelegate = requestDelegate;
        fullscreenAdDelegate = delegate;

        appConfig.registerDefaultValue(FirebaseImpressionTrackingEnabled, true);
        appConfig.registerDefaultValue(AstarImpressionDuplicateEventsEnabled, true);
    }

    @Override
    public void requestFullscreenAd(FullscreenAdConfiguration config, Activity context) {

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        String publisherId = getAdUnitId(context.getResources(), config);

        AppLovinSdk.getInstance(context.getApplicationContext());

        interstitialAd = new MaxInterstitialAd(publisherId);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void showFullscreenAd(Activity rootActivity) {

        if (interstitialAd == null || !interstitialAd.isReady()) {

            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Attempt to show fullscreen ad when not ready."));
            }

            if (this.fullscreenAdDelegate != null) {
                this.fullscreenAdDelegate.fullscreenAdWasDismissed();
            }

            return;
        }

        interstitialAd.showAd(rootActivity);
    }

    /**
     * A "TestAdUnitId" debug property wins, and its value is cast to String. Otherwise the tablet
     * or phone fullscreen unit is chosen by the 728x90 screen test.
     */
    private String getAdUnitId(Resources resources, FullscreenAdConfiguration config) {

        if (config.getDebugProperties().containsKey("TestAdUnitId")) {
            String testId = (String) config.getDebugProperties().get("TestAdUnitId");

            logger.info("Using test ad unit id: {}", testId);

            return testId;
        }

        if (AdManagementUtil.screenCanAccommodate728x90()) {
            return resources.getString(R.string.publisher_id_max_tablet_fullscreen);
        }

        return resources.getString(R.string.publisher_id_max_phone_fullscreen);
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {

        logger.debug("Max.Interstitial: DidLoad");

        if (AndroidDebugConstants.ShowDebugHud) {
            if (DebugHud.ShowAdLoadsAndShows) {
                DebugHud.setValue("Ads", "max.full.load", maxAd.getNetworkName(), -1);
            }
        }

        try {
            AdNetworkTracker tracker = (AdNetworkTracker) DependencyInjector.getObjectWithClass(AdNetworkTracker.class);
            tracker.adDidLoadForMediator(maxAd.getNetworkName(), "max", "fullscreen", MaxUtils.buildNetworkData(maxAd));
        } catch (Throwable e) {
            exceptionHandler.handleException(e);
        }

        if (this.fullscreenAdRequestDelegate != null) {
            this.fullscreenAdRequestDelegate.onFullscreenAdLoaded();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {

        logger.debug("Max.Interstitial: DidShow");

        if (AndroidDebugConstants.ShowDebugHud) {
            if (DebugHud.ShowAdLoadsAndShows) {
                DebugHud.setValue("Ads", "max.full.show", maxAd.getNetworkName(), -1);
            }
        }

        try {

            AdNetworkTracker tracker = (AdNetworkTracker) DependencyInjector.getObjectWithClass(AdNetworkTracker.class);
            tracker.adDidDisplay("max", maxAd.getNetworkName(), "fullscreen", MaxUtils.buildNetworkData(maxAd));

            if (appConfig.getBoolean(FirebaseImpressionTrackingEnabled)) {
                String source = maxAd.getNetworkName();
                // Matches AdMob case-insensitively, so "Google AdMob" and "admob" both become
                // "admob"; other names pass through unchanged.
                if (source.toLowerCase().equals("google admob") || source.toLowerCase().equals("admob")) {
                    source = "admob";
                }

                // Both Firebase events share this Bundle, so the duplicate event carries identical
                // parameters, with revenue in USD.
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
            // block fills the three keys.
            AppsFlyerAnalytics.trackEvent("af_ad_view", new HashMap<String, Object>() {{
                put("af_adrev_ad_type", maxAd.getFormat().getLabel());
                put("af_adrev_network_name", "AppLovin");
                put("af_adrev_mediated_network_name", maxAd.getNetworkName());
            }});

        } catch (Throwable e) {
            exceptionHandler.handleException(e);
        }

        if (this.fullscreenAdDelegate != null) {
            this.fullscreenAdDelegate.fullscreenAdWillShow();
        }
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {

        logger.debug("Max.Interstitial: DidClose");

        if (this.fullscreenAdDelegate != null) {
            this.fullscreenAdDelegate.fullscreenAdWasDismissed();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {

        logger.debug("Max.Interstitial: Clicked");

        AppsFlyerAnalytics.trackEvent("af_ad_click", new HashMap<String, Object>() {{
            put("af_adrev_ad_type", ad.getFormat().getLabel());
            put("af_adrev_network_name", "AppLovin");
            put("af_adrev_mediated_network_name", ad.getNetworkName());
        }});
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {

        logger.debug("Max.Interstitial: DidFailToLoad");

        if (this.fullscreenAdRequestDelegate != null) {
            this.fullscreenAdRequestDelegate.onFullscreenAdFailedToLoad();
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {

        logger.debug("Max.Interstitial: Fail Show - {}", maxError);

        if (this.fullscreenAdDelegate != null) {
            this.fullscreenAdDelegate.fullscreenAdWasDismissed();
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
