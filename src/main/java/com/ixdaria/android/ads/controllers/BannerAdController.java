/*
 * Shows one banner ad at the top centre of a tray view. It picks an ad provider from the
 * configuration, builds an auto-refreshing ad view, wraps it with a tray image in a FrameLayout
 * and fades that container in and out. Gameplay start and pause notifications show and hide the
 * banner, and resume and pause notifications for the stored activity resume or pause provider
 * refreshes. Public entry points post their work to the main looper, while the OnMainThread
 * variants run view work directly. Provider callbacks are passed on as notifications, analytics
 * events and calls on the injected delegate.
 */
package com.ixdaria.android.ads.controllers;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.android.ads.providers.networks.AdMobBannerAdProvider;
import com.ixdaria.android.ads.providers.networks.HouseBannerAdProvider;
import com.ixdaria.android.ads.providers.networks.MaxBannerAdProvider;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BannerAdController implements BannerAdDelegate, BannerAdRequestDelegate {
    public static final String GlobalId = "BannerAdController";
    private static final Logger logger = LoggerFactory.getLogger(GlobalId);

    private BannerAdProvider bannerAdProvider;
    private BannerAdConfiguration bannerAdConfiguration;
    private Activity activity;
    private BannerAdDelegate bannerAdDelegate;
    private Analytics analytics;
    private NotificationCenter notificationCenter;
    private View adView;
    private ViewGroup adContainer;
    private ViewGroup adTrayContainer;
    private ImageView adTrayImageView;
    /**
     * Records whether the banner should be showing. It is set at the start of a show even if no
     * view exists yet, so SDK init, activity resume and a new configuration can run the show
     * again.
     */
    private boolean bannerAdVisible = false;
    private boolean gameplayPaused = true;
    /**
     * Starts true, so refreshes are not resumed until a resume notification for the stored
     * activity arrives.
     */
    private boolean activityPaused = true;

    public BannerAdController() {
        DependencyInjector.requestInjection(this, BannerAdConfiguration.class);
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "BannerAdDelegate","bannerAdDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "BannerAdActivity", "activity");
        DependencyInjector.requestInjection(this, "BannerAdTrayContainer", "adTrayContainer");

        // These registrations dereference notificationCenter, so the injection requests above must
        // already have set it. Each first string matches a public handler method below.
        notificationCenter.addObserver(this, "onAdSDKsDidInitialize", "AdSDKsDidInitializeNotification");
        notificationCenter.addObserver(this, "gameplayDidStart", "GameplayDidStart");
        notificationCenter.addObserver(this, "gameplayDidPause", "GameplayDidPause");
        notificationCenter.addObserver(this, "onActivityResumed", "ActivityDidResumeNotification");
        notificationCenter.addObserver(this, "onActivityPaused", "ActivityDidPauseNotification");
        notificationCenter.addObserver(this, "onActivityDestroyed", "ActivityIsBeingDestroyedNotification");
    }

    public void onAdSDKsDidInitialize(Notification notification) {
        // Only repeats a show that was requested before the SDKs were ready; SDK initialization
        // alone never puts a banner up.
        if(bannerAdVisible) {
            showBannerAd();
        }
    }

    public void gameplayDidStart(Notification notification) {
        gameplayPaused = false;
        // The work goes to the main looper because it touches views. Repeated starts are fine,
        // since showBannerAdOnMainThread only fades in on a hidden-to-visible change.
        AndroidUtils.runOnMainLooper( this::showBannerAdOnMainThread );
    }

    public void gameplayDidPause(Notification notification) {
        gameplayPaused = true;
        // Passing false keeps the ad view attached, so the next show only has to fade the
        // container back in.
        AndroidUtils.runOnMainLooper( () -> hideBannerAdOnMainThread(false, null) );
    }

    public void onActivityResumed(Notification notification) {
        // The identity check means notifications about any other activity are ignored.
        if(notification.getObject() == activity) {
            activityPaused = false;
            if (bannerAdVisible && bannerAdProvider != null) {
                // If an earlier show produced no view, for example because banners were disabled
                // for the device, the show is tried again.
                if (adView == null) {
                    showBannerAdOnMainThread();
                }
                bannerAdProvider.resumeAdRefreshes();
            }
        }
    }

    public void onActivityPaused(Notification notification) {
        if(notification.getObject() == activity) {
            activityPaused = true;
            if (bannerAdVisible && bannerAdProvider != null) {
                // Only pauses refreshes while the banner is meant to be visible.
                bannerAdProvider.pauseAdRefreshes();
            }
        }
    }

    public void onActivityDestroyed(Notification notification) {
        if(notification.getObject() == activity) {
            // Releases the view but leaves the observers registered, unlike shutdown.
            cleanupForDestruction();
        }
    }
    //region BannerAdDelegate
    public void onBannerAdLoaded() {
        cacheEvent("AdLoaded");
    }
    public void onBannerAdFailedToLoad() {}
    //endregion

    private void prepareBannerAdIfNeededOnMainThread() {
        // With no configuration nothing is prepared and adView stays null.
        // setBannerAdConfiguration runs the show again later.
        if(bannerAdConfiguration != null) {
            // The provider is created once. A later configuration naming a different provider does
            // not replace it.
            if (bannerAdProvider == null) {
                String providerName = bannerAdConfiguration.getProvider();
                // Matching ignores case, so "AdMob" selects the AdMob provider.
                if (providerName.equalsIgnoreCase("house")) {
                    bannerAdProvider = new HouseBannerAdProvider(this, this);
                } else if(providerName.equalsIgnoreCase("admob")) {
                    bannerAdProvider = new AdMobBannerAdProvider(this, this);
                } else if(providerName.equalsIgnoreCase("max")) {
                    bannerAdProvider = new MaxBannerAdProvider(this, this);
                } else {
                    // Returning here leaves both bannerAdProvider and adView null. Later steps
                    // that check the provider then skip refresh handling.
                    logger.error("Skipping prepare banner ad: invalid provider name");
                    return;
                }
            }

            if (bannerAdConfiguration.isBannerAdsEnabledForDevice()) {
                // The view is built only once and reused across hide and show cycles until cleanup
                // disposes it.
                if (adView == null) {
                    adView = bannerAdProvider.buildAndStartAutorefreshingAdView(
                            activity,
                            bannerAdConfiguration);
                }
            } else {
                logger.info("Skipping prepare banner ad: banners disabled for device");
            }
        }
    }

    public void shutdown() {
        // Removing observers first stops any notification from showing the banner again during
        // teardown.
        notificationCenter.removeObserver(this);
        if(adContainer != null) {
            // The container is detached from its parent here because cleanupForDestruction only
            // drops the reference.
            ViewGroup parent = (ViewGroup)adContainer.getParent();
            if(parent != null ) {
                parent.removeView(adContainer);
            }
        }
        cleanupForDestruction();
    }

    private void cleanupForDestruction()
    {
        if(adView != null) {
            if(adContainer != null) {
                adContainer.removeView(adView);
            }

            // Hands the view to the provider through onAdDisposed before the reference is cleared.
            bannerAdProvider.onAdDisposed(adView);
            adView = null;
        }
        adContainer = null;
        adTrayImageView = null;
        // Clearing the flag keeps SDK-init and resume handlers from showing the banner again.
        bannerAdVisible = false;
    }

    public void cancelBannerAds() {
        AndroidUtils.runOnMainLooper(() -> {

        });
    }

    public void showBannerAd() {
        AndroidUtils.runOnMainLooper(this::showBannerAdOnMainThread);
    }

    private void showBannerAdOnMainThread() {
        // Preparing first lets adView exist before the attach step below.
        prepareBannerAdIfNeededOnMainThread();
        // Captured before the flag is set, so the fade-in runs only when the banner goes from
        // hidden to visible.
        final boolean wasVisible = bannerAdVisible;
        bannerAdVisible = true;

        // The dp values are only logged; the px values size the ad view's layout.
        final int bannerWidthDp = Resources.dimenDp(R.dimen.banner_ad_width);
        final int bannerHeightDp = Resources.dimenDp(R.dimen.banner_ad_height);
        final int bannerWidthPx = Resources.dimenPx(R.dimen.banner_ad_width);
        final int bannerHeightPx = Resources.dimenPx(R.dimen.banner_ad_height);
        logger.debug("Showing {}x{} ad", bannerWidthDp, bannerHeightDp);

        // The container is built once and lives until cleanup. It starts at alpha 0 so the fade-in
        // can animate from transparent.
        if(adContainer == null) {
            adContainer = new FrameLayout(activity);
            int trayWidth = Resources.dimenPx(R.dimen.banner_ad_tray_width);
            int trayHeight = Resources.dimenPx(R.dimen.banner_ad_tray_height);

            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(trayWidth, trayHeight);
            adTrayImageView = new ImageView(activity);
            adTrayImageView.setImageResource(R.drawable.ad_tray);
            adTrayImageView.setLayoutParams(imageLayoutParams);
            adTrayImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            adContainer.addView(adTrayImageView);

            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(trayWidth, trayHeight);
            containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            adTrayContainer.addView(adContainer, containerLayoutParams);

            adContainer.setAlpha(0);
        }

        // Posted on every call, including repeated shows, with "Unknown" as provider when there is
        // no configuration.
        notificationCenter.postNotification("AdDidDisplay", new HashMap<String, Object>() {{
            put("Provider", bannerAdConfiguration != null ? bannerAdConfiguration.getProvider() : "Unknown" );
            put("AdType", "Leaderboard");
        }});

        // The ad view may be null or already attached to a parent if this method is called multiple times.
        if(adView != null && adView.getParent() == null) {
            // Center the ad horizontally within the tray
            FrameLayout.LayoutParams adItemLayoutParams = new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx);
            adItemLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            logger.debug("BannerAdController - Crash check - adContainer={}, pendingAdView={}", adContainer, adView);
            adContainer.addView(adView, adItemLayoutParams);
        }

        if(!wasVisible) {
            // Undoes the GONE state left by a hide. The fade then runs 500 ms from the current
            // alpha to 1.
            adContainer.setVisibility(View.VISIBLE);
            ViewPropertyAnimator animator = adContainer.animate();
            animator.alpha(1.0f);
            animator.setDuration(500);
            animator.withEndAction(() -> {
                if(adContainer != null) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
        }

        // Refreshes resume only while the activity is in the foreground; otherwise
        // onActivityResumed resumes them later.
        if(!activityPaused && bannerAdProvider != null) {
            bannerAdProvider.resumeAdRefreshes();
        }

        // Cached on every call, even when the banner was already visible.
        cacheEvent("Impression");
    }

    /**
     * onComplete runs only after the fade-out ends, and never if no container exists yet.
     */
    public void hideBannerAd(boolean releaseAdView, Runnable onComplete) {
        AndroidUtils.runOnMainLooper(() -> {
            hideBannerAdOnMainThread(releaseAdView, onComplete);
        });
    }

    private void hideBannerAdOnMainThread(boolean releaseAdView, Runnable onComplete) {
        // Cleared at once rather than after the fade, so events during the animation see the
        // banner as hidden.
        bannerAdVisible = false;

        if(adContainer != null) {
            ViewPropertyAnimator animator = adContainer.animate();
            animator.alpha(0.0f);
            animator.setDuration(500);
            animator.withEndAction(() -> {
                // The removed view is still held in adView. Its parent becomes null, so the next
                // show attaches it again.
                if(releaseAdView && adContainer != null && adView != null) {
                    adContainer.removeView(adView);
                }

                if(adContainer != null) {
                    // GONE after the fade means the container takes no layout space; the next show
                    // sets VISIBLE again.
                    adContainer.setVisibility(View.GONE);
                }

                if(onComplete != null) {
                    onComplete.run();
                }
            });
        }

        // Refreshes are paused only while the activity runs, since onActivityPaused already paused
        // them otherwise.
        if(bannerAdProvider != null && !activityPaused) {
            bannerAdProvider.pauseAdRefreshes();
        }
    }

    //region BannerAdRequestDelegate

    private void bannerAdRequestCallback(BannerAdProvider provider, View newAdView, Runnable successCallback) {
        // The new view replaces adView before successCallback runs, so the callback sees the new
        // view. successCallback must be non-null.
        adView = newAdView;
        successCallback.run();

        if (newAdView != null) {
            // Unlike the show path, this dereferences bannerAdConfiguration without a null check.
            logger.debug("Got banner ad from {}", bannerAdConfiguration.getProvider());

            final int bannerWidth = Resources.dimenDp(R.dimen.banner_ad_width);
            final int bannerHeight = Resources.dimenDp(R.dimen.banner_ad_height);
            notificationCenter.postNotification("AdDidLoad", new HashMap<String, Object>() {{
                put("Provider", bannerAdConfiguration.getProvider());
                put("AdType", "Leaderboard");
                put("Width", bannerWidth);
                put("Height", bannerHeight);
            }});

            cacheEvent("AdAvailable");
        }
    }
    //endregion

    //region BannerAdDelegate
    public void bannerAdDidDisplay() {
        // Provider callbacks may come from any thread. Each one posts a notification on the main
        // looper and then forwards the call to the injected delegate.
        AndroidUtils.runOnMainLooper(this::bannerAdDidDisplayOnMainThread);
    }

    private void bannerAdDidDisplayOnMainThread() {
        notificationCenter.postNotification("AdDidDisplay", new HashMap<String, Object>() {{
            // Requires a configuration, unlike the "Unknown" fallback used when showing.
            put("Provider", bannerAdConfiguration.getProvider());
            put("AdType", "Leaderboard");
        }});
        bannerAdDelegate.bannerAdDidDisplay();
    }

    public void bannerAdWillBecomeActive() {
        AndroidUtils.runOnMainLooper(this::bannerAdWillBecomeActiveOnMainThread);
    }

    private void bannerAdWillBecomeActiveOnMainThread() {
        notificationCenter.postNotification("AdDidActivate", new HashMap<String, Object>() {{
            put("Provider", bannerAdConfiguration.getProvider());
            put("AdType", "Leaderboard");
        }});
        bannerAdDelegate.bannerAdWillBecomeActive();
    }

    public void bannerAdFinished() {
        AndroidUtils.runOnMainLooper(this::bannerAdFinishedOnMainThread);
    }

    private void bannerAdFinishedOnMainThread() {
        notificationCenter.postNotification("AdDidDeactivate", new HashMap<String, Object>() {{
            put("Provider", bannerAdConfiguration.getProvider());
            put("AdType", "Leaderboard");
        }});
        bannerAdDelegate.bannerAdFinished();
    }

    //endregion

    private void cacheEvent(String event) {
        // The event name gets the suffix appended, so cacheEvent("Impression") records
        // "Ads/Banner/Impression", tagged with provider and device details.
        analytics.cacheEvent(String.format("Ads/Banner/%s", event), new HashMap<String, Object>() {{
            put("Provider",  bannerAdConfiguration == null ? "Unknown" : bannerAdConfiguration.getProvider() );
            put("DeviceModel", Build.MODEL);
            put("DeviceManufacturer", Build.MANUFACTURER);
            put("DeviceProduct", Build.PRODUCT);
        }});
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // A newly set activity counts as paused until its own resume notification arrives.
        activityPaused = true;
    }

    public void setBannerAdDelegate(BannerAdDelegate bannerAdDelegate) {
        this.bannerAdDelegate = bannerAdDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
    public void setBannerAdConfiguration(BannerAdConfiguration bannerAdConfiguration) {
        this.bannerAdConfiguration = bannerAdConfiguration;
        // A configuration can arrive after a show was requested. In that case the show runs again
        // so the provider and view are built now.
        AndroidUtils.runOnMainLooper( () -> {
            if (bannerAdVisible) {
                showBannerAdOnMainThread();
            }
        });
    }

    public void setAdTrayContainer(ViewGroup tray) {
        // Only affects containers created later. A container already added to the previous tray
        // stays there.
        adTrayContainer = tray;
    }
}
