/*
 * Decides after each finished hand whether to show a full-screen interstitial, and holds the
 * notification queue until that is settled. performAppSpecificActions counts the hands of the
 * current game and requests an ad one hand ahead; the request's callback stores its result in
 * pendingAd. cleanup then checks the same counters and flags. It either schedules
 * doMidgameInterstitialAdFlow, which shows a progress overlay before trying the ad, or restarts
 * the game notification processor straight away. All of this state resets whenever a different
 * game object arrives.
 */
package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdDebugConstants;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.notifications.handlers.HandDidEndNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.R;
import com.ixdaria.notification.Notification;
import com.janoside.util.Function;

import java.util.HashMap;

public class EuchreHandDidEndNotificationHandler extends HandDidEndNotificationHandler<EuchreGame> {
    /**
     * Config key for the score either side must reach before the one-off multiplayer ad is
     * requested; its registered default is 20.
     */
    private static final String MidgameInterstitialMinScoreAppConfigKey = "MidgameInterstitialMinScoreQ32019";
    /**
     * When true, the one-off multiplayer ad is allowed at all; its registered default is false.
     */
    private static final String MultiplayerMidgameInterstitialKey = "MultiplayerMidgameInterstitial";
    /**
     * Number of hands between periodic ads; default 4. performAppSpecificActions raises values
     * below 2 to 2.
     */
    private static final String MidgameInterstitialHandCountPeriodKey = "MidgameInterstitialHandCountPeriod";
    /**
     * When true, multiplayer games follow the periodic hand-count rule instead of the one-off
     * score rule.
     */
    private static final String PeriodicMidgameInterstitialsInMultiplayerKey = "PeriodicMidgameInterstitialsInMultiplayer";
    private MainActivity mainActivity;
    private AdHelper adHelper;
    private AppConfig appConfig;
    private FullscreenAdController fullscreenAdController;
    /**
     * The game the counters below belong to, compared by identity; a different game object resets
     * them.
     */
    private EuchreGame midgameAdGame;
    /**
     * Hands ended in midgameAdGame, counting the first hand as 1.
     */
    private int handsFinishedInCurrentGame;
    /**
     * Set once an ad is actually shown; this blocks further one-off multiplayer ads for this game.
     */
    private boolean midgameAdShown;
    /**
     * Holds the result the last ad request passed to its callback. Outside the debug flag, cleanup
     * schedules an ad only when this is true.
     */
    private boolean pendingAd;

    public EuchreHandDidEndNotificationHandler() {
        // appConfig is used a few lines below, so injection must have filled it by the time
        // requestInjection returns.
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);

        this.appConfig.registerDefaultValue(MidgameInterstitialMinScoreAppConfigKey, 20);
        this.appConfig.registerDefaultValue(MultiplayerMidgameInterstitialKey, false);
        this.appConfig.registerDefaultValue(MidgameInterstitialHandCountPeriodKey, 4);
        this.appConfig.registerDefaultValue(PeriodicMidgameInterstitialsInMultiplayerKey, false);

        this.handsFinishedInCurrentGame = 0;
        this.midgameAdShown = false;
        this.pendingAd = false;
    }

    @Override
    public boolean shouldCleanupHandBase(CardGameHand hand) {
        // The hand base is cleaned up only when the hand ended without a completed trick.
        return ((EuchreHand)hand).getCompletedTricks().size() == 0;
    }

    @Override
    public Finishable performAppSpecificActions(Notification notification) {
        final EuchreGame game = (EuchreGame)notification.getObject();

        // With advertising inactive, no hand is counted and no ad is requested.
        if (this.adHelper.isAdvertisingActive()) {
            boolean debugMidgameAdAfterEveryHand = AdDebugConstants.Euchre_MidgameAdAfterEveryHand;

            // Resetting on a new game keeps counts and the shown flag from carrying over from the
            // previous game.
            if (game != this.midgameAdGame) {
                this.midgameAdGame = game;
                this.pendingAd = false;
                this.midgameAdShown = false;
                this.handsFinishedInCurrentGame = 0;
            }

            ++this.handsFinishedInCurrentGame;

            int handCountPeriod = this.appConfig.getInteger(MidgameInterstitialHandCountPeriodKey);

            // A configured value below 2 is raised to 2. With a period of 2, requests go out after
            // hands 1, 3, 5 and so on.
            if (handCountPeriod < 2) {
                handCountPeriod = 2;
            }

            HashMap<String, Object> adRequestParams = new HashMap<>();

            adRequestParams.put("RequestType", "EndOfHand");
            adRequestParams.put("AdContext", "EndOfHand");
            adRequestParams.put("Multiplayer", game.isMultiplayer());

            // Debug flag: request an ad after every hand and skip all config rules. cleanup also
            // forces the ad flow when this flag is set.
            if (debugMidgameAdAfterEveryHand) {
                this.fullscreenAdController.requestFullscreenAd(adRequestParams, (Boolean b) -> {
                    this.pendingAd = b;
                });

                return super.performAppSpecificActions(notification);
            }

            boolean periodicInMultiplayer = this.appConfig.getBoolean(PeriodicMidgameInterstitialsInMultiplayerKey);

            // Multiplayer without periodic ads gets one ad per game. It is requested once either
            // score reaches the required score, and only while nothing is pending or already
            // shown.
            if (game.isMultiplayer() && !periodicInMultiplayer) {
                if (!this.midgameAdShown && !this.pendingAd) {
                    boolean showMidgameAd = this.appConfig.getBoolean(MultiplayerMidgameInterstitialKey);

                    if (showMidgameAd) {
                        int requiredScore = this.appConfig.getInteger(MidgameInterstitialMinScoreAppConfigKey);

                        if (this.game.getScore1() >= requiredScore || this.game.getScore2() >= requiredScore) {
                            this.fullscreenAdController.requestFullscreenAd(adRequestParams, new Function<Boolean>() {
                                public void run(Boolean b) {
                                    pendingAd = b;
                                }
                            });
                        }
                    }
                }
            } else {
                // The request goes out one hand early. With a period of 4 it is sent after hand 3
                // (3 + 1 = 4), and cleanup shows the ad after hand 4, when 4 % 4 == 0.
                if ((this.handsFinishedInCurrentGame + 1) % handCountPeriod == 0) {
                    int currentPlayerScore = game.scoreForPlayer(null);
                    int opponentScore = game.scoreForOpponentsOfPlayer(null);
                    // No request is made when both scores are 9 or when the game is already over.
                    boolean isTieGame = (currentPlayerScore == 9) && (opponentScore == 9);

                    if (!game.isGameOver() && !isTieGame) {
                        this.fullscreenAdController.requestFullscreenAd(adRequestParams, new Function<Boolean>() {
                            public void run(Boolean b) {
                                pendingAd = b;
                            }
                        });
                    }
                }
            }
        }

        return super.performAppSpecificActions(notification);
    }

    /**
     * Covers the screen with a progress overlay whose bar fills from 0 to 100 over 1500 ms. It
     * then removes the overlay and tries to show the requested ad.
     */
    private void doMidgameInterstitialAdFlow() {
        final RelativeLayout progressView = (RelativeLayout)LayoutInflater.from(this.mainActivity).inflate(R.layout.ad_load_progressbar, null);

        progressView.setEnabled(true);
        this.mainActivity.addContentView(progressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ProgressBar progressBar = this.mainActivity.findViewById(R.id.ad_load_progressbar_view);

        progressBar.animate().setDuration(1500).withEndAction(() -> {
            ((ViewGroup)progressView.getParent()).removeView(progressView);

            HashMap<String, Object> adRequestParams = new HashMap<String, Object>() {{
                this.put("AdContext", "EndOfHand");
            }};

            // If the ad is shown, the flags record it, and the first callback does not restart the
            // processor. If it is not shown, the first callback restarts the processor. The second
            // callback also restarts it.
            this.fullscreenAdController.tryShowFullscreenAd(adRequestParams, new Function<Boolean>() {
                public void run(Boolean b) {
                    if (b) {
                        midgameAdShown = true;
                        pendingAd = false;

                        analytics.cacheEvent("MidgameInterstitialShown", null);
                    }

                    if (!b) {
                        gameNotificationProcessor.start();
                    }
                }
            }, () -> {
                gameNotificationProcessor.start();
            });
        }).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated fraction is scaled to a percentage; halfway through, at 750 ms, the
                // progress is 50.
                progressBar.setProgress((int) (animation.getAnimatedFraction() * 100));
            }
        }).start();
    }

    @Override
    public boolean shouldStartGameNotificationProcessor() {
        return true;
    }

    @Override
    public void cleanup() {
        // Everything runs in one scene transaction: clear the hand base, mark this notification
        // handled, then decide on the ad.
        this.scene.runInTransaction(() -> {
            this.handController.cleanupHandBase();
            // After this, start() is called either directly below or, when an ad is due, from the
            // ad flow's callbacks.
            this.gameNotificationProcessor.finishedHandlingCurrentNotification(this);

            int handCountPeriod = this.appConfig.getInteger(MidgameInterstitialHandCountPeriodKey);
            boolean periodicInMultiplayer = this.appConfig.getBoolean(PeriodicMidgameInterstitialsInMultiplayerKey);

            boolean shouldDoMidgameAd = false;
            boolean needToRequestAd = false;

            if (this.adHelper.isAdvertisingActive()) {
                if (!this.midgameAdGame.isMultiplayer() || periodicInMultiplayer) {
                    // Periodic rule: the ad shows only on a hand that is a multiple of the period
                    // and only if the earlier request reported true. A game that is already over
                    // gets none.
                    needToRequestAd = this.pendingAd && (this.handsFinishedInCurrentGame % handCountPeriod == 0);

                    if (!this.midgameAdGame.isGameOver()) {
                        shouldDoMidgameAd = needToRequestAd;
                    }
                } else if (!this.midgameAdShown && this.pendingAd) {
                    shouldDoMidgameAd = true;
                }
            }

            if (AdDebugConstants.Euchre_MidgameAdAfterEveryHand) {
                shouldDoMidgameAd = true;
            }

            if (shouldDoMidgameAd) {
                // Waits 2 seconds, then hands the ad flow to runOnceWhenClear on the player
                // message controller with 4.0f.
                AndroidUtils.runOnMainLooperAfterDelay(() -> {
                    this.playerMessageController.runOnceWhenClear(4.0f, this::doMidgameInterstitialAdFlow);
                }, 2.0f);
            } else {
                // No ad is due, so notification processing resumes at once.
                this.gameNotificationProcessor.start();
            }
        });
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    public void setFullscreenAdController(FullscreenAdController fullscreenAdController) {
        this.fullscreenAdController = fullscreenAdController;
    }
}
