/*
 * Coordinates one interstitial ad at a time between game code and a lazily chosen ad provider,
 * running every step on the Android main looper. A request first passes configuration,
 * request-type and trick-count checks, then asks the provider to load; the provider answers
 * through onFullscreenAdLoaded or onFullscreenAdFailedToLoad, which report to the stored
 * preparation callback. A later show call reports success through the display callback and shows
 * the ad only if a load has completed. The flags fullscreenAdAvailable and adRequestIsInProgress
 * form the shared state that decides which callbacks fire. While an ad is pending or on screen, a
 * timed "Continue Game" button can be added to the gameplay container to let the player resume,
 * and analytics events and notifications are posted at each stage.
 */
package com.ixdaria.android.ads.controllers;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.android.Resources;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.AdMobFullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.HouseFullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.MaxFullscreenAdProvider;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonSize;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.util.Function;
import com.janoside.util.RandomUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the provider's delegate, receiving load and show events, and as a forwarder of show
 * and dismiss events to an injected FullscreenAdDelegate.
 */
public class FullscreenAdController implements FullscreenAdDelegate, FullscreenAdRequestDelegate {
    private static final Logger logger = LoggerFactory.getLogger("FullscreenAdController");

    public static final String GlobalId = "FullscreenAdController";

    // Whether to enable the "Continue Game" button when waiting for an ad to be shown/completed
    private static final String ShowAdContinueButtonAppConfigKey = "ShowAdContinueButton";

    // Whether to restart the "Continue Game" button timer once the ad has been displayed
    private static final String ShowAdContinueButtonAfterAdDisplayedAppConfigKey = "ShowAdContinueButtonAfterAdDisplayed";

    // The length of time (in seconds) to wait before showing "Continue Game" button
    // when an ad is shown
    private static final String AdContinueButtonDelaySecondsAppConfigKey = "AdContinueButtonDelaySeconds";

    // The length of time (in seconds) to wait before showing "Continue Game" button
    // after the ad has been displayed
    private static final String AdContinueButtonAfterAdDelaySecondsAppConfigKey = "AdContinueButtonAfterAdDelaySeconds";

    /**
     * Injected under the name "FullscreenAdActivity"; passed to the provider for requests and
     * shows, and used to build the continue button and read its size resource.
     */
    private Activity activity;
    private NotificationCenter notificationCenter;
    private FullscreenAdDelegate fullscreenAdDelegate;
    private AppConfig appConfig;
    private Analytics analytics;
    private FullscreenAdConfiguration fullscreenAdConfiguration;
    private GameplayViewProvider gameplayViewProvider;

    /**
     * Set only once a request is actually sent to the provider, and cleared after the provider's
     * load result has been reported to it.
     */
    private Function<Boolean> adPreparationCallback;
    /**
     * Pending answer to a show call; it stays set until the show reports true or a failure or
     * cleanup reports false, and cleanupAfterAdDisplay uses its presence to pick which callback
     * runs.
     */
    private Function<Boolean> adDisplayCallback;
    /**
     * Run when the ad is dismissed or the continue button is clicked, but only if the display
     * callback was already settled; it is dropped without running whenever the display callback
     * gets false.
     */
    private Runnable adDismissedCallback;

    /**
     * Labels analytics events and forms the suffix of per-context event names; it is reset to
     * "Unknown" after each impression, while the multiplayer label below is never reset.
     */
    private String currentAdContext = "Unknown";
    private String currentMultiplayerContext = "Unknown";

    private FullscreenAdProvider fullscreenAdProvider;
    private GameButton continueButton;
    private Handler continueButtonTimer;
    /**
     * True from a successful load until the ad is shown or a new request starts; the show path
     * checks it.
     */
    private boolean fullscreenAdAvailable;
    /**
     * Blocks overlapping requests and makes the provider load callbacks ignore results that arrive
     * when no request is pending.
     */
    private boolean adRequestIsInProgress = false;

    /**
     * Registers itself and requests its collaborators by name; the defaults registered afterwards
     * make the continue button off unless configured, with 10 and 15 second delays.
     */
    public FullscreenAdController() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, FullscreenAdConfiguration.class);
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "FullscreenAdActivity", "activity");
        DependencyInjector.requestInjection(this, "FullscreenAdDelegate", "fullscreenAdDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "GameplayViewProvider", "gameplayViewProvider");

        // Uses appConfig immediately, so the injection request above must already have set it when
        // it returns.
        appConfig.registerDefaultValue(ShowAdContinueButtonAppConfigKey, false);
        appConfig.registerDefaultValue(ShowAdContinueButtonAfterAdDisplayedAppConfigKey, false);
        appConfig.registerDefaultValue(AdContinueButtonDelaySecondsAppConfigKey, 10);
        appConfig.registerDefaultValue(AdContinueButtonAfterAdDelaySecondsAppConfigKey, 15);
    }

    /**
     * Callers may be on any thread; the work is posted to the main looper and the outcome arrives
     * only through the callbacks.
     */
    public void tryShowFullscreenAd(final Map requestParams, final Function<Boolean> adDisplayCallback, final Runnable adDismissedCallback) {
        AndroidUtils.runOnMainLooper(() -> {
            tryShowFullscreenAdOnMainThread(requestParams, adDisplayCallback, adDismissedCallback);
        });
    }

    // Will only show a fullscreen ad if one is already loaded and ready to be shown
    // Should only be called from the main thread for crash safety (interaction with the fullscreen ad provider)
    private void tryShowFullscreenAdOnMainThread(final Map requestParams, final Function<Boolean> adDisplayCallback, final Runnable adDismissedCallback) {
        // Breadcrumb with time and thread id, written only when Crashlytics is active, so crash
        // reports show which thread made the call.
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.tryShowFullscreenAdOnMainThread(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        // Both callbacks are replaced on every call, so a second call before the first show
        // completes overwrites the earlier caller's callbacks.
        this.adDisplayCallback = adDisplayCallback;
        this.adDismissedCallback = adDismissedCallback;

        // requestParams must be non-null; only AdContext is read here, and an absent key keeps the
        // previous context label.
        if (requestParams.containsKey("AdContext")) {
            this.currentAdContext = (String)requestParams.get("AdContext");
        }

        // A ready ad is shown at once; otherwise the caller gets false immediately, whether or not
        // a load is still running, and no dismissed callback will ever fire for this call.
        if (fullscreenAdAvailable) {
            showFullscreenAd();
        } else if (!adRequestIsInProgress) {
            // Ad is not available and no request is in progress
            // Fail out by calling the adDisplayCallback with false
            this.adDisplayCallback.run(false);
            this.adDisplayCallback = null;
            this.adDismissedCallback = null;
        } else {
            // Ad is not loaded/available and a request is in progress
            // Fail out by calling the adDisplayCallback
            this.adDisplayCallback.run(false);
            this.adDisplayCallback = null;
            this.adDismissedCallback = null;
        }
    }

    // The request params may contain the keys:
    //   "RequestType" (String): must be one of the configuration's allowed request types; defaults to "Default"
    //   "AdContext" (String): The context that the request is being made in
    //   "Multiplayer" (Boolean): Whether the request is made during a multiplayer game
    //   "TricksLeft" (Integer): Required for the "EndOfTrick" request type
    // The callback will be called with a parameter indicating whether a fullscreen ad has been prepared to be displayed
    public void requestFullscreenAd(final Map requestParams, final Function<Boolean> adPreparationCallback) {
        // Ensure that the request is performed on the main thread to ensure that the provider does not begin making UI modifications on a background thread
        AndroidUtils.runOnMainLooper(() -> {
            requestFullscreenAdOnMainThread(requestParams, adPreparationCallback);
        });
    }

    // Should always be called from the main thread
    private void requestFullscreenAdOnMainThread(final Map requestParams, final Function<Boolean> adPreparationCallback) {
        // Both early exits report false before any parameter is read, so context labels stay
        // unchanged when ads are unconfigured or disabled for the device.
        if (this.fullscreenAdConfiguration == null) {
            adPreparationCallback.run(false);
            logger.info("Skipping fullscreen ad preparation: no config");
            return;
        } else if (!this.fullscreenAdConfiguration.isFullscreenAdsEnabledForDevice()) {
            adPreparationCallback.run(false);
            logger.info("Skipping fullscreen ad preparation: fullscreens disabled for device");
            return;
        }

        // The callback is stored only after the request-type and in-progress checks below. Only the
        // provider's load result uses the stored callback. Rejections report false on the argument
        // directly.

        if (fullscreenAdProvider == null) {
            // The provider is chosen once, by case-insensitive name, and then reused for the
            // controller's lifetime; an unknown name leaves it null so every later request reaches
            // this check again and fails the same way.
            final String providerName = this.fullscreenAdConfiguration.getProvider();
            if (providerName.equalsIgnoreCase("house")) {
                fullscreenAdProvider = new HouseFullscreenAdProvider(this, this);
            } else if (providerName.equalsIgnoreCase("admob")) {
                fullscreenAdProvider = new AdMobFullscreenAdProvider(this, this);
            } else if (providerName.equalsIgnoreCase("max")) {
                fullscreenAdProvider = new MaxFullscreenAdProvider(this, this);
            } else {
                adPreparationCallback.run(false);
                logger.error("Skipping fullscreen ad preparation: invalid provider name");
                return;
            }
        }

        // Defaults to "Default" when no RequestType parameter is given
        String requestType = "Default";

        // A present RequestType value must be a String, or the cast throws.
        if (requestParams.containsKey("RequestType")) {
            requestType = (String)requestParams.get("RequestType");
        }

        // Context labels are updated before the allowed-type check, so even a request rejected
        // below changes the labels used by later analytics events.
        if (requestParams.containsKey("AdContext")) {
            this.currentAdContext = (String)requestParams.get("AdContext");
        }

        // The value must be a non-null Boolean, since the cast unboxes it; true becomes
        // "Multiplayer" and false "Singleplayer".
        if (requestParams.containsKey("Multiplayer")) {
            boolean inMultiplayer = (boolean)requestParams.get("Multiplayer");
            this.currentMultiplayerContext = (!inMultiplayer) ? "Singleplayer" : "Multiplayer";
        }

        // The request type must appear in the configuration's allowed list; "Default" is not
        // implicitly allowed.
        if (!this.fullscreenAdConfiguration.getAllowedRequestTypes().contains(requestType)) {
            adPreparationCallback.run(false);
            logger.trace("Skipping fullscreen ad preparation: RequestType={}, AllowedRequestTypes={}.", requestType, this.fullscreenAdConfiguration.getAllowedRequestTypes());
            return;
        }

        // For EndOfTrick, TricksLeft must be present as an Integer or unboxing throws; with a
        // preload count of 2, a request with TricksLeft 3 is rejected and one with TricksLeft 2
        // proceeds.
        if (requestType.equals("EndOfTrick")) {
            // Only prepare an ad when the number of tricks left matches the configured preload count
            int actualTricksLeft = (Integer)requestParams.get("TricksLeft");

            int preloadTricksLeft = this.fullscreenAdConfiguration.getPreloadTricksCount();

            if (actualTricksLeft != preloadTricksLeft) {
                adPreparationCallback.run(false);
                logger.trace("Skipping fullscreen ad preparation: TricksLeft={}, PreloadTricksCount={}.", actualTricksLeft, preloadTricksLeft);
                return;
            }
        }

        // This check comes after the filtering above, so a request that would be rejected anyway
        // gets the same false whether or not a load is pending.
        if (adRequestIsInProgress) {
            adPreparationCallback.run(false);
            logger.trace("Skipping fullscreen ad preparation: Previous preparation is in progress.");
            return;
        }

        // From here on the request is committed: the callback is kept for the provider's answer
        // and further requests are refused until that answer arrives.
        this.adPreparationCallback = adPreparationCallback;

        adRequestIsInProgress = true;

        logger.trace("Preparing fullscreen ad...");

        // Clearing availability means a new request replaces any ad that was loaded but not yet
        // shown.
        fullscreenAdAvailable = false;

        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.requestFullscreenAd(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        // The id appears only in the debug log line below, for matching request logs.
        final String adRequestId = RandomUtil.randomUuid().toString();

        logger.debug("Ad request: provider={}, type=fullscreen, id={}", this.fullscreenAdConfiguration.getProvider(), adRequestId);

        // The result comes back asynchronously through onFullscreenAdLoaded or
        // onFullscreenAdFailedToLoad on this controller.
        fullscreenAdProvider.requestFullscreenAd(this.fullscreenAdConfiguration, activity);
    }

    /**
     * Only records analytics; no flags, callbacks or provider state are changed by a cancel.
     */
    public void cancelFullscreenAd() {
        AndroidUtils.runOnMainLooper(() -> {
            // Generic event with device details, followed by a per-context copy; with AdContext
            // "Lobby" the second event is named "Ads/Fullscreen/Cancel/Lobby".
            analytics.cacheEvent("Ads/Fullscreen/Cancel", new HashMap<String, Object>() {{
                put("Provider", (fullscreenAdConfiguration == null) ? "Unknown" : fullscreenAdConfiguration.getProvider());
                put("DeviceModel", Build.MODEL);
                put("DeviceManufacturer", Build.MANUFACTURER);
                put("DeviceProduct", Build.PRODUCT);
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});

            analytics.cacheEvent("Ads/Fullscreen/Cancel/" + currentAdContext, new HashMap<String, Object>() {{
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});
        });
    }

    /**
     * Routed through the main looper so the provider only touches UI on that thread.
     */
    private void showFullscreenAd() {
        // Ensure showing of the fullscreen occurs on the main thread to ensure that the provider does not begin making UI modifications on a background thread
        AndroidUtils.runOnMainLooper(() -> {
            showFullscreenAdOnMainThread();
        });
    }

    // Should only be called from the main thread for crash safety (interaction with the fullscreen ad provider)
    private void showFullscreenAdOnMainThread() {
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.showFullscreenAdOnMainThread(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        // Listeners get the will-show notification before the provider is asked to show, followed
        // by an activation notification naming the provider.
        this.notificationCenter.postNotification("FullscreenAdWillShow", null);

        logger.debug("Showing fullscreen ad from {}", this.fullscreenAdConfiguration.getProvider());

        this.notificationCenter.postNotification("AdDidActivate", new HashMap<String, Object>() {{
            put("Provider", fullscreenAdConfiguration.getProvider());
            put("AdType", "Interstitial");
        }});

        // The display callback is reported true right after this call without waiting for any
        // confirmation from the provider.
        fullscreenAdProvider.showFullscreenAd(activity);

        if (adDisplayCallback != null) {
            adDisplayCallback.run(true);
            adDisplayCallback = null;
        }

        // Both flags are cleared so the next show call fails until a new request loads another ad.
        adRequestIsInProgress = false;
        fullscreenAdAvailable = false;

        // Starts the first-stage continue button timer with the shorter delay;
        // fullscreenAdWillShow may later restart it with the after-display delay.
        startTimerForContinueButton(false);

        analytics.cacheEvent("Ads/Fullscreen/Impression", new HashMap<String, Object>() {{
            put("Provider", fullscreenAdConfiguration.getProvider());
            put("DeviceModel", Build.MODEL);
            put("DeviceManufacturer", Build.MANUFACTURER);
            put("DeviceProduct", Build.PRODUCT);
            put("AdContext", currentAdContext);
            put("Context", currentMultiplayerContext);
        }});

        // The per-context event name uses the context before it is reset just below.
        analytics.cacheEvent("Ads/Fullscreen/Impression/" + currentAdContext, new HashMap<String, Object>() {{
            put("AdContext", currentAdContext);
            put("Context", currentMultiplayerContext);
        }});

        // Resetting after the impression keeps a later request without an AdContext parameter from
        // being labelled with this ad's context.
        currentAdContext = "Unknown";
    }

    // The fullscreen ad provider callback
    @Override
    public void onFullscreenAdLoaded() {
        // Provider callback for a finished load; the whole body is skipped when no request is
        // pending, so a late or duplicate result changes nothing.
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.onFullscreenAdLoaded(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        if (adRequestIsInProgress) {
            fullscreenAdAvailable = true;
            adRequestIsInProgress = false;

            // The stored preparation callback is reported true and then dropped, so it runs at
            // most once per request.
            adPreparationCallback.run(true);
            adPreparationCallback = null;

            // Other components are told an interstitial loaded, then two analytics events record
            // the response.
            notificationCenter.postNotification("AdDidLoad", new HashMap<String, Object>() {{
                put("Provider", fullscreenAdConfiguration.getProvider());
                put("AdType", "Interstitial");
            }});

            analytics.cacheEvent("Ads/Fullscreen/SuccessfulResponse", new HashMap<String, Object>() {{
                put("Provider", fullscreenAdConfiguration.getProvider());
                put("DeviceModel", Build.MODEL);
                put("DeviceManufacturer", Build.MANUFACTURER);
                put("DeviceProduct", Build.PRODUCT);
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});

            analytics.cacheEvent("Ads/Fullscreen/SuccessfulResp/" + currentAdContext, new HashMap<String, Object>() {{
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});
        }
    }

    // The fullscreen ad provider callback
    @Override
    public void onFullscreenAdFailedToLoad() {
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.onFullscreenAdFailedToLoad(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        // A failure while a request is pending reports false to preparation and any pending
        // display callback, and drops the dismissed callback, so callers waiting on either are
        // released.
        if (adRequestIsInProgress) {
            fullscreenAdAvailable = false;
            adRequestIsInProgress = false;

            adPreparationCallback.run(false);
            adPreparationCallback = null;

            if (adDisplayCallback != null) {
                adDisplayCallback.run(false);
                adDisplayCallback = null;
            }

            adDismissedCallback = null;

            // Both callbacks were cleared just above, so this call finds nothing left to run.
            cleanupAfterAdDisplay();

            analytics.cacheEvent("Ads/Fullscreen/NoAdAvailable", new HashMap<String, Object>() {{
                put("Provider", fullscreenAdConfiguration.getProvider());
                put("DeviceModel", Build.MODEL);
                put("DeviceManufacturer", Build.MANUFACTURER);
                put("DeviceProduct", Build.PRODUCT);
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});

            // Per-context failure event; unlike the other per-context events it also carries the
            // device product.
            analytics.cacheEvent("Ads/Fullscreen/NoAdAvailable/" + currentAdContext, new HashMap<String, Object>() {{
                put("DeviceProduct", Build.PRODUCT);
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});
        }
    }

    // The fullscreen ad provider callback
    @Override
    public void fullscreenAdWillShow() {
        // Provider callback; posted to the main looper because it touches views and the timer.
        AndroidUtils.runOnMainLooper(() -> {
            if (this.fullscreenAdDelegate != null) {
                this.fullscreenAdDelegate.fullscreenAdWillShow();
            }

            // Hiding cancels the pre-display timer so the shorter delay cannot fire once the ad is
            // on screen.
            hideContinueButton();

            // When enabled, the button timer restarts using the after-display delay, measured from
            // this moment.
            if (appConfig.getBoolean(ShowAdContinueButtonAfterAdDisplayedAppConfigKey)) {
                startTimerForContinueButton(true);
            }
        });
    }

    // The fullscreen ad provider callback
    @Override
    public void fullscreenAdWasDismissed() {
        // Provider callback; notifies listeners and the delegate first, then settles the caller's
        // callbacks and removes the button.
        AndroidUtils.runOnMainLooper(() -> {
            notificationCenter.postNotification("AdDidDeactivate", new HashMap<String, Object>() {{
                put("Provider", fullscreenAdConfiguration.getProvider());
                put("AdType", "Interstitial");
            }});

            if (this.fullscreenAdDelegate != null) {
                this.fullscreenAdDelegate.fullscreenAdWasDismissed();
            }

            cleanupAfterAdDisplay();
            hideContinueButton();
        });
    }

    /**
     * Runs exactly one pending callback and clears it, so repeated dismissals or clicks never run
     * the same callback twice.
     */
    private void cleanupAfterAdDisplay() {
        // If the display was never confirmed, the caller gets false and its dismissed callback is
        // discarded rather than run.
        if (adDisplayCallback != null) {
            adDisplayCallback.run(false);
            adDisplayCallback = null;
            adDismissedCallback = null;
        } else if (adDismissedCallback != null) {
            adDismissedCallback.run();
            adDismissedCallback = null;
        }
    }

    /**
     * afterAdShown picks which configured delay to use; false is the delay started when the show
     * begins, true the one started once the provider reports the ad is showing.
     */
    private void startTimerForContinueButton(boolean afterAdShown) {
        // Any earlier timer is cancelled first, so at most one delayed show of the button is
        // pending.
        cancelTimerForContinueButton();

        // When the feature flag is off, no timer is created, and the cancellation above still
        // stands.
        if (appConfig.getBoolean(ShowAdContinueButtonAppConfigKey)) {
            continueButtonTimer = new Handler(Looper.getMainLooper());

            // With the defaults, false yields 10 seconds and true 15 seconds.
            final float delayInSeconds = afterAdShown ? appConfig.getInteger(AdContinueButtonAfterAdDelaySecondsAppConfigKey) : appConfig.getInteger(AdContinueButtonDelaySecondsAppConfigKey);
            // For example, 15 seconds becomes 15000 milliseconds.
            final int delayInMs = (int)(delayInSeconds * 1000f);

            continueButtonTimer.postDelayed(this::showContinueButton, delayInMs);
        }
    }

    /**
     * Called before every new timer, on show, and on hide, so a stale delayed post cannot bring
     * the button back.
     */
    private void cancelTimerForContinueButton() {
        if (continueButtonTimer != null) {
            // Passing null removes every pending post on this handler, including the delayed
            // showContinueButton.
            continueButtonTimer.removeCallbacksAndMessages(null);
            continueButtonTimer = null;
        }
    }

    /**
     * Runs on the main looper from the timer; it also clears the timer reference so a later hide
     * has nothing to cancel.
     */
    private void showContinueButton() {
        logger.trace("FullscreenAdController.showContinueButton");

        cancelTimerForContinueButton();

        // With no gameplay container there is nowhere to place the button, so nothing is shown and
        // no event is recorded.
        if (gameplayViewProvider.getGameplayContentContainer() == null) {
            return;
        }

        // The button is built once, on first display, and reused; its listener and layout stay
        // attached across ads.
        if (continueButton == null) {
            // Create the button

            continueButton = new GameButton(activity);
            continueButton.setText("Continue Game");
            continueButton.setVisibility(View.GONE);
            continueButton.setSize(getGameButtonSize());

            // Widths are in dp and converted to pixels below: 160 for the Small size, 200 for any
            // other size.
            float buttonWidth;
            if (this.continueButton.getSize().equals(GameButtonSize.Small)) {
                buttonWidth = 160;
            } else {
                buttonWidth = 200;
            }

            // The height resource is already in pixels, so only the width goes through dpToPx.
            float buttonHeight = Resources.dimenPx(R.dimen.game_button_height);

            // Centered inside the gameplay content container, which is assumed to be a
            // FrameLayout-style parent for these layout params.
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.round(AndroidUtils.dpToPx(buttonWidth)), Math.round(buttonHeight));
            layout.gravity = Gravity.CENTER;
            continueButton.setLayoutParams(layout);

            // A click lets the player leave a stuck ad: the button hides and the pending callback
            // is settled as in a dismissal.
            continueButton.setOnClickListener(v -> {
                hideContinueButton();
                // If the display was never confirmed the caller gets false, otherwise its
                // dismissed callback runs, so gameplay resumes either way.
                cleanupAfterAdDisplay();

                analytics.cacheEvent("Ads/Fullscreen/ContinueButton/Click", new HashMap<String, Object>() {{
                    put("Provider", (fullscreenAdConfiguration == null) ? "Unknown" : fullscreenAdConfiguration.getProvider());
                    put("AdContext", currentAdContext);
                    put("Context", currentMultiplayerContext);
                }});

                if (AndroidUtils.isCrashlyticsActive()) {
                    // Recorded as a non-fatal exception so forced continues show up in crash
                    // reporting.
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("User forced game to continue."));
                }
            });
        }

        // Android refuses to add a view that already has a parent, so the button is detached
        // first; the container may differ between calls.
        if (continueButton.getParent() != null) {
            ((ViewGroup)continueButton.getParent()).removeView(continueButton);
        }

        // Re-adding places the button on top of the container's current children.
        gameplayViewProvider.getGameplayContentContainer().addView(continueButton);

        continueButton.setVisibility(View.VISIBLE);

        analytics.cacheEvent("Ads/Fullscreen/ContinueButton/Show", new HashMap<String, Object>() {{
            put("Provider", (fullscreenAdConfiguration == null) ? "Unknown" : fullscreenAdConfiguration.getProvider());
            put("AdContext", currentAdContext);
            put("Context", currentMultiplayerContext);
        }});
    }

    /**
     * Read from a string resource; protected so a subclass can supply a size another way.
     */
    protected GameButtonSize getGameButtonSize() {
        final String buttonSizeString = activity.getResources().getString(R.string.game_button_size);
        // The string must exactly match a GameButtonSize constant name, or valueOf throws
        // IllegalArgumentException.
        return GameButtonSize.valueOf(buttonSizeString);
    }

    /**
     * Public so game code can remove the button; it also cancels any pending timer, so the button
     * will not appear later either.
     */
    public void hideContinueButton() {
        logger.trace("FullscreenAdController.hideContinueButton");

        cancelTimerForContinueButton();

        // The button stays attached to its container, only hidden, and is reused on the next show.
        if (continueButton != null) {
            continueButton.setVisibility(View.GONE);
        }
    }

    // Dependency injection methods
    public void setActivity(Activity activity) {
        // Setters below are called by the injector for the names requested in the constructor.
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    @SuppressWarnings("unused")
    public void setFullscreenAdDelegate(FullscreenAdDelegate fullscreenAdDelegate) {
        this.fullscreenAdDelegate = fullscreenAdDelegate;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    @SuppressWarnings("unused")
    public void setFullscreenAdConfiguration(FullscreenAdConfiguration fullscreenAdConfiguration) {
        this.fullscreenAdConfiguration = fullscreenAdConfiguration;
    }

    public void setGameplayViewProvider(GameplayViewProvider gameplayViewProvider) {
        this.gameplayViewProvider = gameplayViewProvider;
    }
}
