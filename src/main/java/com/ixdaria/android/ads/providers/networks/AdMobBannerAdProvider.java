/*
 * Builds one auto-refreshing AdMob banner view per provider instance and reports its lifecycle to
 * the request and banner delegates, the ad tracker, Firebase and AppsFlyer. The constructor stores
 * the delegates, requests service injection and registers config defaults. It reads appConfig
 * straight away, so injection must have filled that field by then.
 * buildAndStartAutorefreshingAdView creates, configures and loads the view only when none exists,
 * and returns the cached view on later calls. Pause and resume pass through to that view, and
 * onAdDisposed destroys it and clears the field so the next build starts fresh.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.appsflyer.MediationNetwork;
import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdTracker;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.ads.googlebannerrefresh.BannerRefreshConfiguration;
import com.google.android.ads.googlebannerrefresh.BannerRefreshView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.janoside.exception.ExceptionHandler;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one banner view at a time; adView is null before the first build and again after
 * its disposal.
 */
public class AdMobBannerAdProvider implements BannerAdProvider {
    private static final Logger logger = LoggerFactory.getLogger("AdMobBannerAdProvider");

    //Constants
    private static final String FirebaseImpressionTrackingEnabled = "AdMobBannerFirebaseImpressionTrackingEnabled";
    /**
     * Gates the standard Firebase ad_impression event, and is read only when
     * FirebaseImpressionTrackingEnabled is true.
     */
    private static final String AstarImpressionPrimaryEventsEnabled = "AdMobBannerAstarImpressionPrimaryEventsEnabled";
    /**
     * Gates a second event, "astar_ad_impression", which is logged with the same bundle as the
     * standard one.
     */
    private static final String AstarImpressionDuplicateEventsEnabled = "AdMobBannerAstarImpressionDuplicateEventsEnabled";
    /**
     * Read once when the view is built, so a config change only affects views built afterwards.
     */
    private static final String RefreshRateSecondsKey = "AdMobBannerRefreshRateSeconds";

    /**
     * AdPlatformName and AdFormatName label every Firebase and AppsFlyer payload sent from this
     * class.
     */
    private static final String AdPlatformName = "AdMob";
    private static final String AdFormatName = "BANNER";

    //Services
    private ExceptionHandler exceptionHandler;
    /**
     * The constructor dereferences appConfig right after requesting it; the other services are
     * used later, in the build and listener callbacks.
     */
    private AppConfig appConfig;
    private FirebaseAnalytics firebaseAnalytics;
    private AdTracker adTracker;
    private AdMobAdProviderUtils adMobAdProviderUtils;

    //Members
    private BannerRefreshView adView;
    /**
     * bannerAdDelegate is null-checked before each use, but bannerAdRequestDelegate is called
     * without a check.
     */
    private BannerAdRequestDelegate bannerAdRequestDelegate;
    private BannerAdDelegate bannerAdDelegate;


    public AdMobBannerAdProvider(BannerAdRequestDelegate bannerAdRequestDelegate, BannerAdDelegate bannerAdDelegate) {
        this.bannerAdRequestDelegate = bannerAdRequestDelegate;
        this.bannerAdDelegate = bannerAdDelegate;

        DependencyInjector.requestInjection(this, AdTracker.class);
        DependencyInjector.requestInjection(this, AdMobAdProviderUtils.class);
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "GoogleFirebaseAnalytics", "firebaseAnalytics");

        // All three tracking flags default to on, and refreshes default to every 15 seconds.
        appConfig.registerDefaultValue(FirebaseImpressionTrackingEnabled, true);
        appConfig.registerDefaultValue(AstarImpressionPrimaryEventsEnabled, true);
        appConfig.registerDefaultValue(AstarImpressionDuplicateEventsEnabled, true);
        appConfig.registerDefaultValue(RefreshRateSecondsKey, 15);
    }

    @Override
    public View buildAndStartAutorefreshingAdView(Activity activity, BannerAdConfiguration bannerAdConfiguration) {
        // Later calls skip setup and return the existing view, ignoring the new activity and
        // configuration.
        if (adView == null) {

            final RequestConfiguration requestConfiguration =
                    new RequestConfiguration.Builder().build();
            // MobileAds request configuration is process-wide, so this default-built configuration
            // applies beyond this banner.
            MobileAds.setRequestConfiguration(requestConfiguration);

            //Instantiate the adView and set its ad unit id.
            adView = new BannerRefreshView(activity);
            adView.setAdUnitId(getAdUnitId(activity.getResources(), bannerAdConfiguration));

            //Listener methods allow you to monitor events in the ad's lifecycle: prior to loading an ad,
            //after receiving an ad, when the user taps on an ad, and between other states in the lifecycle.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    logger.debug("AdMob.Banner: Ad loaded");

                    // The debug HUD is updated only when both debug switches are on.
                    if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowAdLoadsAndShows) {
                        final String adSourceName = AdMobUtils.getAdSource(adView.getResponseInfo());
                        DebugHud.setValue("Ads", "admob.banner.load", adSourceName, -1);
                    }

                    // The request delegate hears of the load first; the tracker then gets the
                    // network details taken from the same response info.
                    bannerAdRequestDelegate.onBannerAdLoaded();

                    adTracker.adDidLoadForMediator("admob", "admob", "banner", adMobAdProviderUtils.getNetworkInfoMap(adView.getResponseInfo()));
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    logger.info("Ad failed to load: {}", loadAdError);

                    if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowAdLoadsAndShows) {
                        DebugHud.setValue("Ads", "admob.banner.load-fail", "", -1);
                    }

                    // A failed load only informs the delegate; nothing is sent to the tracker or
                    // analytics.
                    bannerAdRequestDelegate.onBannerAdFailedToLoad();
                }


                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                    // Clicks tell the banner delegate that the ad is about to take focus, and
                    // onAdClosed reports the end of that.
                    if (bannerAdDelegate != null) {
                        bannerAdDelegate.bannerAdWillBecomeActive();
                    }

                    // The try/catch keeps any analytics failure inside this callback and passes it
                    // to exceptionHandler.
                    try {
                        final String adSourceName = AdMobUtils.getAdSource(adView.getResponseInfo());
                        // The double-brace initializer makes an anonymous HashMap subclass that
                        // captures the final adSourceName.
                        AppsFlyerAnalytics.trackEvent("af_ad_click", new HashMap<String, Object>() {{
                            put("af_adrev_ad_type", AdFormatName);
                            put("af_adrev_network_name", AdPlatformName);
                            put("af_adrev_mediated_network_name", adSourceName);
                        }});
                    }
                    catch (Throwable t) {
                        exceptionHandler.handleException(t);
                    }
                }

                @Override
                public void onAdClosed() {
                    if (bannerAdDelegate != null) {
                        bannerAdDelegate.bannerAdFinished();
                    }
                }
            });

            adView.setOnPaidEventListener(new OnPaidEventListener() { //impression-level ad revenue
                @Override
                public void onPaidEvent(AdValue adValue) {
                    logger.debug("AdMob.Banner: paid event");
                    // Any throw in the revenue reporting below stops the remaining reports for
                    // this event and goes to exceptionHandler.
                    try {
                        final String adSourceName = AdMobUtils.getAdSource(adView.getResponseInfo());
                        if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowAdLoadsAndShows) {
                            DebugHud.setValue("Ads", "admob.banner.show", adSourceName, -1);
                        }

                        // This flag switches off both Firebase events at once; the AppsFlyer
                        // revenue and view reports below always run.
                        if (appConfig.getBoolean(FirebaseImpressionTrackingEnabled)) {
                            //AdMob's own source names are all reported as "admob"
                            String text;
                            // Matching ignores case, so "Google AdMob", "ADMOB" and "AdMob
                            // Network" all become "admob", while any other mediated source name
                            // passes through unchanged.
                            if (adSourceName.toLowerCase().equals("google admob") ||
                                    adSourceName.toLowerCase().equals("admob") ||
                                    adSourceName.toLowerCase().equals("admob network")) {
                                text = "admob";
                            }
                            else {
                                text = adSourceName;
                            }

                            final Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, AdPlatformName);
                            bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, text);
                            bundle.putString(FirebaseAnalytics.Param.AD_FORMAT, AdFormatName);
                            bundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, adView.getAdUnitId());
                            // Micros become currency units here, so 1,250,000 micros is logged as
                            // 1.25.
                            bundle.putDouble(FirebaseAnalytics.Param.VALUE, adValue.getValueMicros() / 1000000.0);
                            bundle.putString(FirebaseAnalytics.Param.CURRENCY, adValue.getCurrencyCode());

                            // When both flags are on, each paid impression logs two Firebase
                            // events with the same bundle.
                            if (appConfig.getBoolean(AstarImpressionPrimaryEventsEnabled)) {
                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, bundle);
                            }

                            if (appConfig.getBoolean(AstarImpressionDuplicateEventsEnabled)) {
                                firebaseAnalytics.logEvent("astar_ad_impression", bundle);
                            }
                        }

                        // AppsFlyer gets the raw source name, not the form normalized for Firebase
                        // above.
                        AppsFlyerAnalytics.trackAdRevenue(MediationNetwork.GOOGLE_ADMOB, AdFormatName, adSourceName, adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());

                        AppsFlyerAnalytics.trackEvent("af_ad_view", new HashMap<String, Object>() {{
                            put("af_adrev_ad_type", AdFormatName);
                            put("af_adrev_network_name", AdPlatformName);
                            put("af_adrev_mediated_network_name", adSourceName);
                        }});


                    }
                    catch (Throwable t) {
                        exceptionHandler.handleException(t);
                    }
                }
            });

            //Use a leaderboard when the screen can fit 728x90, otherwise a standard banner.
            if (AdManagementUtil.screenCanAccommodate728x90()) {
                adView.setAdSize(AdSize.LEADERBOARD);
            } else {
                adView.setAdSize(AdSize.BANNER);
            }

            final AdRequest.Builder builder = new AdRequest.Builder();
            // Shared network extras must be applied to the builder before load, because the
            // request is built from it there.
            AdManagementUtil.getSharedInstance().applyAdMobNetworkExtrasBundle(builder);

            // The refresh interval comes from config, and the refresh view reloads on that
            // schedule after the first load.
            final BannerRefreshConfiguration refreshConfiguration = new BannerRefreshConfiguration.Builder()
                    .setDefaultRefreshRateInSeconds(appConfig.getInteger(RefreshRateSecondsKey))
                    .build();
            adView.setConfiguration(refreshConfiguration);

            //Start loading the ad in the background. Once an ad fetch success or failure has occurred,
            //either the listener's onAdLoaded() or onAdFailedToLoad() will be called.
            adView.load(builder);
        }

        // Returns the view built now or the one cached earlier; this method never returns null.
        return adView;
    }

    @Override
    public void pauseAdRefreshes() {
        // Pause and resume do nothing when no view exists, such as before a build or after
        // disposal.
        logger.debug("pauseAdRefreshes");
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void resumeAdRefreshes() {
        logger.debug("resumeAdRefreshes");
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onAdDisposed(View adView) {
        // Identity comparison means a view that is not the current one is ignored. Removing the
        // listener before destroy stops late callbacks from reaching the delegates, and clearing
        // the field lets the next build create a new view.
        if (adView == this.adView) {
            this.adView.setAdListener(null);
            this.adView.destroy();
            this.adView = null;
        }
    }

    private String getAdUnitId(Resources resources, BannerAdConfiguration bannerAdConfiguration) {
        // A "TestAdUnitId" debug property overrides the bundled resource id; its value must be a
        // String or the cast throws.
        if (bannerAdConfiguration.getDebugProperties().containsKey("TestAdUnitId")) {
            String adUnitId = (String)bannerAdConfiguration.getDebugProperties().get("TestAdUnitId");
            logger.info("Using test ad unit id: {}", adUnitId);
            return adUnitId;
        }
        else {
            return resources.getString(R.string.ad_unit_id_admob_banner);
        }
    }

    /**
     * Each service setter must run before its field is used: appConfig in the constructor, the
     * rest during build or in the listener callbacks.
     */
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAdTracker(AdTracker adTracker) {
        this.adTracker = adTracker;
    }

    public void setAdMobAdProviderUtils(AdMobAdProviderUtils adMobAdProviderUtils) {
        this.adMobAdProviderUtils = adMobAdProviderUtils;
    }
}
