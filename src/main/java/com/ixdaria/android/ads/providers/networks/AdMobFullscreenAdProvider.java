/*
 * Serves AdMob interstitials through the SDK's interstitial preloader and reports their clicks,
 * impressions and revenue to Firebase and AppsFlyer. The first requestFullscreenAd call starts the
 * preloader for the resolved ad unit and stores that unit in preloadId. Each request then answers
 * the request delegate at once if an ad is buffered, or sets adRequestPending so that the next
 * preload success or failure callback answers it. showFullscreenAd relies on a prior request
 * having set preloadId. It polls an ad for that unit, wires show and paid-event callbacks to the
 * show delegate and the analytics calls, and then displays the ad.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.appsflyer.MediationNetwork;
import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdTracker;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.exception.ExceptionHandler;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdMobFullscreenAdProvider implements FullscreenAdProvider
{
    private static final Logger logger = LoggerFactory.getLogger("AdMobFullscreenAdProvider");

    /**
     * Labels sent with the click, Firebase impression and AppsFlyer view events below;
     * AdFormatName also goes into the AppsFlyer revenue call.
     */
    private static final String AdPlatformName = "AdMob";
    private static final String AdFormatName = "INTER";

    //
    // Config properties
    //

    private static final String FirebaseImpressionTrackingEnabled = "AdMobFullscreenFirebaseImpressionTrackingEnabled";

    /**
     * Both Firebase event switches only matter while FirebaseImpressionTrackingEnabled is on. The
     * primary one logs "ad_impression" and the duplicate one logs "astar_ad_impression", so with
     * both defaults true each paid event is logged twice.
     */
    private static final String AstarImpressionPrimaryEventsEnabled = "AdMobFullscreenAstarImpressionPrimaryEventsEnabled";

    private static final String AstarImpressionDuplicateEventsEnabled = "AdMobFullscreenAstarImpressionDuplicateEventsEnabled";

    /**
     * Read only when the preloader is started, so changing this value after the first request has
     * no effect on a running instance.
     */
    private static final String PreloadBufferSizeKey = "AdMobFullscreenPreloadBufferSize";

    private FullscreenAdDelegate fullscreenAdDelegate;
    private FullscreenAdRequestDelegate fullscreenAdRequestDelegate;

    private AdTracker adTracker;

    private AdMobAdProviderUtils adMobAdProviderUtils;

    private AppConfig appConfig;

    private FirebaseAnalytics firebaseAnalytics;

    private ExceptionHandler exceptionHandler;

    /**
     * The ad unit the preloader was started with. showFullscreenAd polls this id, not whatever id
     * a later request resolves.
     */
    private String preloadId;
    /**
     * Ensures InterstitialAdPreloader.start runs at most once per provider instance.
     */
    private boolean preloaderStarted = false;
    /**
     * Set when a request finds nothing buffered and cleared by the first preload success or
     * failure callback. Several requests made while it is set still get a single answer.
     */
    private boolean adRequestPending = false;

    // --------------------------------------------------------------------------------------------
    //
    // C'tor
    //
    // --------------------------------------------------------------------------------------------

    public AdMobFullscreenAdProvider(FullscreenAdRequestDelegate adRequestDelegate, FullscreenAdDelegate fullscreenAdDelegate)
    {
        this.fullscreenAdRequestDelegate = adRequestDelegate;
        this.fullscreenAdDelegate = fullscreenAdDelegate;

        // The registerDefaultValue calls below dereference appConfig, so these injections must run
        // first and must have set the fields by the time they return.
        DependencyInjector.requestInjection(this, AdTracker.class);
        DependencyInjector.requestInjection(this, AdMobAdProviderUtils.class);
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "GoogleFirebaseAnalytics", "firebaseAnalytics");

        // Unless config overrides them, all three tracking switches are on and the preloader keeps
        // two ads buffered.
        appConfig.registerDefaultValue(FirebaseImpressionTrackingEnabled, true);
        appConfig.registerDefaultValue(AstarImpressionPrimaryEventsEnabled, true);
        appConfig.registerDefaultValue(AstarImpressionDuplicateEventsEnabled, true);
        appConfig.registerDefaultValue(PreloadBufferSizeKey, 2);
    }

    // --------------------------------------------------------------------------------------------
    //
    // FullscreenAdProvider Implementation
    //
    // --------------------------------------------------------------------------------------------

    public void requestFullscreenAd(FullscreenAdConfiguration fullscreenAdConfiguration, Activity activity)
    {
        // May be a debug test unit instead of the resource id; see getAdUnitId.
        String adUnitId = getAdUnitId(activity.getResources(), fullscreenAdConfiguration);

        if (!preloaderStarted)
        {
            preloadId = adUnitId;

            // The buffer size is fetched from config here, once, when the preloader starts.
            InterstitialAdPreloader.start(adUnitId, new PreloadConfiguration.Builder(adUnitId)
                    .setBufferSize(appConfig.getInteger(PreloadBufferSizeKey)).build(), new PreloadCallbackV2()
            {
                @Override
                public void onAdPreloaded(String adUnitId, ResponseInfo adResponseInfo)
                {
                    logger.debug("AdMob.Interstitial.Preload: Ad preloaded");

                    if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowAdLoadsAndShows)
                    {
                        DebugHud.setValue("Ads", "admob.full.load", AdMobUtils.getAdSource(adResponseInfo), -1);
                    }

                    // Only a waiting request is answered. Preloads that just refill the buffer
                    // while nobody waits only log and update the HUD.
                    if (adRequestPending)
                    {
                        adRequestPending = false;
                        fullscreenAdRequestDelegate.onFullscreenAdLoaded();
                    }
                }

                @Override
                public void onAdsExhausted(String adUnitId)
                {
                    logger.debug("AdMob.Interstitial.Preload: Ads exhausted");

                    if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowAdLoadsAndShows)
                    {
                        DebugHud.setValue("Ads", "admob.full.exhausted", "", -1);
                    }
                }

                @Override
                public void onAdFailedToPreload(String adUnitId, AdError adError)
                {
                    logger.info("AdMob.Interstitial.Preload: Failed to preload: {}", adError);

                    if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowAdLoadsAndShows)
                    {
                        DebugHud.setValue("Ads", "admob.full.load-fail", "", -1);
                    }

                    // A failed preload reports a waiting request as failed and clears the flag, so
                    // the same request is not answered twice.
                    if (adRequestPending)
                    {
                        adRequestPending = false;
                        fullscreenAdRequestDelegate.onFullscreenAdFailedToLoad();
                    }
                }
            });

            preloaderStarted = true;
        }

        // If the buffer already holds an ad, the delegate is called synchronously before this
        // method returns. Otherwise the answer arrives later from one of the preload callbacks
        // above.
        if (InterstitialAdPreloader.isAdAvailable(adUnitId))
        {
            logger.debug("AdMob.Interstitial.Preload: Ad immediately available");
            fullscreenAdRequestDelegate.onFullscreenAdLoaded();
        }
        else
        {
            adRequestPending = true;
        }
    }

    public void showFullscreenAd(Activity activity)
    {
        // Takes the next buffered ad for the unit the preloader was started with; null means the
        // buffer is empty.
        InterstitialAd ad = InterstitialAdPreloader.pollAd(preloadId);
        if (ad == null)
        {
            // An empty buffer is recorded to Crashlytics when it is active, then reported as a
            // dismissal so the caller's flow continues as if an ad had closed.
            if (AndroidUtils.isCrashlyticsActive())
            {
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Attempt to show preloaded fullscreen ad when none available."));
            }

            if (fullscreenAdDelegate != null)
                fullscreenAdDelegate.fullscreenAdWasDismissed();

            return;
        }

        ad.setFullScreenContentCallback(new FullScreenContentCallback()
        {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                logger.info("Ad failed to show: {}", adError);
                // A failure to show is reported with the same dismissal signal as a normal close,
                // so the delegate gets one ending path.
                fullscreenAdDelegate.fullscreenAdWasDismissed();
            }

            @Override
            public void onAdShowedFullScreenContent()
            {
                // The will-show notice is sent once the SDK reports the content as shown, not when
                // show() is called.
                fullscreenAdDelegate.fullscreenAdWillShow();

                if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowAdLoadsAndShows)
                {
                    DebugHud.setValue("Ads", "admob.full.show", AdMobUtils.getAdSource(ad.getResponseInfo()), -1);
                }
            }

            @Override
            public void onAdDismissedFullScreenContent()
            {
                fullscreenAdDelegate.fullscreenAdWasDismissed();
            }

            // Intentionally empty; impression and revenue tracking happen in the paid-event
            // listener below.
            @Override
            public void onAdImpression()
            {
                // NA
            }

            @Override
            public void onAdClicked()
            {
                logger.debug("AdMob.Interstitial: Clicked");

                // Analytics errors go to exceptionHandler instead of escaping from the SDK
                // callback.
                try
                {
                    String adSourceName = AdMobUtils.getAdSource(ad.getResponseInfo());

                    AppsFlyerAnalytics.trackEvent("af_ad_click", new HashMap<String, Object>() {{
                        put("af_adrev_ad_type", AdFormatName);
                        put("af_adrev_network_name", AdPlatformName);
                        put("af_adrev_mediated_network_name", adSourceName);
                    }});
                }
                catch (Throwable e)
                {
                    exceptionHandler.handleException(e);
                }
            }
        });

        ad.setOnPaidEventListener(new OnPaidEventListener()
        {
            @Override
            public void onPaidEvent(AdValue adValue)
            {
                logger.debug("AdMob.Interstitial: paid event");

                try
                {
                    String adSourceName = AdMobUtils.getAdSource(ad.getResponseInfo());

                    // Master switch for the Firebase events; the AppsFlyer revenue and view calls
                    // below run regardless of it.
                    if (appConfig.getBoolean(FirebaseImpressionTrackingEnabled))
                    {
                        // Normalize AdMob's own source names for Firebase only
                        String firebaseAdSourceName = adSourceName;
                        // Case-insensitive match of three spellings of AdMob's own source. For
                        // example, "Google AdMob" becomes "admob", while any other source name
                        // passes through unchanged. AppsFlyer still receives the raw name.
                        if (adSourceName.toLowerCase().equals("google admob") || adSourceName.toLowerCase().equals("admob") || adSourceName.toLowerCase().equals("admob network"))
                            firebaseAdSourceName = "admob";

                        Bundle additionalParams = new Bundle();

                        additionalParams.putString(FirebaseAnalytics.Param.AD_PLATFORM, AdPlatformName);
                        additionalParams.putString(FirebaseAnalytics.Param.AD_SOURCE, firebaseAdSourceName);
                        additionalParams.putString(FirebaseAnalytics.Param.AD_FORMAT, AdFormatName);
                        additionalParams.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, ad.getAdUnitId());

                        // micros -> currency units
                        additionalParams.putDouble(FirebaseAnalytics.Param.VALUE, ((double) adValue.getValueMicros()) / 1000000);
                        additionalParams.putString(FirebaseAnalytics.Param.CURRENCY, adValue.getCurrencyCode());

                        // Track with the standard event name
                        if (appConfig.getBoolean(AstarImpressionPrimaryEventsEnabled))
                            firebaseAnalytics.logEvent("ad_impression", additionalParams);

                        // Track with the custom Astar event name
                        if (appConfig.getBoolean(AstarImpressionDuplicateEventsEnabled))
                            firebaseAnalytics.logEvent("astar_ad_impression", additionalParams);
                    }

                    // Uses the same micros conversion as the Firebase value. For example, 12,500
                    // micros becomes 0.0125 in the currency code reported by adValue.
                    AppsFlyerAnalytics.trackAdRevenue(MediationNetwork.GOOGLE_ADMOB, AdFormatName, adSourceName, ((double) adValue.getValueMicros()) / 1000000, adValue.getCurrencyCode());

                    // An af_ad_view event is sent on every paid event, next to the revenue call.
                    AppsFlyerAnalytics.trackEvent("af_ad_view", new HashMap<String, Object>() {{
                        put("af_adrev_ad_type", AdFormatName);
                        put("af_adrev_network_name", AdPlatformName);
                        put("af_adrev_mediated_network_name", adSourceName);
                    }});
                }
                catch (Throwable e)
                {
                    exceptionHandler.handleException(e);
                }
            }
        });

        // The tracker receives the mediation network info from the polled ad's response before the
        // ad is shown.
        adTracker.adDidLoadForMediator("admob", "admob", "fullscreen", adMobAdProviderUtils.getNetworkInfoMap(ad.getResponseInfo()));
        // Shown last, so both callbacks are in place before the SDK can fire any of them.
        ad.show(activity);
    }

    // --------------------------------------------------------------------------------------------
    //
    // Helper Methods
    //
    // --------------------------------------------------------------------------------------------

    private String getAdUnitId(Resources resources, FullscreenAdConfiguration fullscreenAdConfiguration)
    {
        // A "TestAdUnitId" debug property overrides the resource id. Its value is cast to String,
        // so it must be stored as one.
        if (fullscreenAdConfiguration.getDebugProperties().containsKey("TestAdUnitId"))
        {
            String adUnitId = (String) fullscreenAdConfiguration.getDebugProperties().get("TestAdUnitId");
            logger.info("Using test ad unit id: {}", adUnitId);
            return adUnitId;
        }
        return resources.getString(R.string.ad_unit_id_admob_fullscreen);
    }

    // --------------------------------------------------------------------------------------------
    //
    // Overrides from Object
    //
    // --------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        // The hex identity hash tells provider instances apart in logs. An example output is
        // "FullscreenAdProvider(admob, 1a2b3c)".
        return String.format("FullscreenAdProvider(admob, %s)", Integer.toHexString(this.hashCode()));
    }

    // --------------------------------------------------------------------------------------------
    //
    // DI
    //
    // --------------------------------------------------------------------------------------------

    public void setAppConfig(AppConfig c) { this.appConfig = c; }

    /**
     * These setters are the targets for DependencyInjector.requestInjection in the constructor.
     */
    public void setAdTracker(AdTracker t) { this.adTracker = t; }
    public void setAdMobAdProviderUtils(AdMobAdProviderUtils u) { this.adMobAdProviderUtils = u; }

    public void setFirebaseAnalytics(FirebaseAnalytics a) { this.firebaseAnalytics = a; }

    public void setExceptionHandler(ExceptionHandler h) { this.exceptionHandler = h; }
}
