/*
 * Handles the end-of-game notification. It clears a single-player save, advances the Expert AI
 * unlock counter, shows achievements and the victory or defeat scene, then offers a game-end
 * dialog. Completion is chained through FinishableSet objects, so the follow-up step that opens
 * the dialog runs only after the achievement reveal and any unlock notice have finished. The
 * notification is reported finished through that follow-up step's own set. Dialog choices, the
 * back button and the delayed table exit all lead to showAdIfNeededAndContinue, which may show a
 * fullscreen ad before continueGame either starts another game or leaves. Subclasses supply
 * trackGameResult.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdaria.achievements.ui.AchievementRevealOptions;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.ads.controllers.BannerAdController;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.cardgame.ui.reveal.RevealOptions;
import com.ixdaria.cardgame.ui.view.GameEndDialog;
import com.ixdaria.cardgame.ui.view.GameEndDialogDelegate;
import com.ixdaria.cardgame.ui.view.GameplayDialog;
import com.ixdaria.cardgame.ui.view.GameplayDialogLifecycleManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.notification.Notification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.util.Factory;
import com.janoside.util.Function;

import java.util.HashMap;

public abstract class GameDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> implements GameEndDialogDelegate {

    private AdHelper adHelper;
    private AppConfig appConfig;
    private BannerAdController bannerAdController;
    private FullscreenAdController fullscreenAdController;
    private Activity mainActivity;
    private CardGameType game;
    private MultiplayerController<CardGameType> multiplayerController;
    private MultiplayerState multiplayerState;
    private RevealMessageManager revealMessageManager;

    /**
     * Builds the game-end dialog through the factory below, which calls createGameEndDialog. The
     * title and layout therefore follow the game state at the moment the factory runs.
     */
    private GameplayDialogLifecycleManager<CardGameType> gameEndDialogLifecycleManager;

    public GameDidEndNotificationHandler() {
        DependencyInjector.requestInjection(this, "BannerAdController", "bannerAdController");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "RevealMessageManager", "revealMessageManager");

        // Default for the delay before returning to the menu. showAdIfNeededAndContinue passes it
        // to Handler.postDelayed, so 500 means half a second.
        appConfig.registerDefaultValue("GameDidEndBackToMenuDelay", 500);

        DependencyInjector.registerObject(this, GameDidEndNotificationHandler.class);

        // The factory defers to createGameEndDialog, so each dialog it builds reads the current
        // win or loss result and the multiplayer flag.
        gameEndDialogLifecycleManager = new GameplayDialogLifecycleManager<>(new Factory<GameplayDialog<CardGameType>>() {

            @Override
            public GameplayDialog<CardGameType> create() {
                return createGameEndDialog();
            }
        });
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {

        // Only single-player games are saved at hand start, so only they have a save to erase
        // here.
        if (!game.isMultiplayer()) {
            cardGameLifecycleManager.eraseSavedGame();
        }

        FinishableSet finishable = new FinishableSet();
        finishable.setName("GameDidEndNotificationHandler.handleInternalInsideSceneTransaction");

        // The unlock counter only moves while Expert is still locked and the stored difficulty is
        // Hard, and then only on a single-player win.
        if (appKeyValueStore.getBoolean("ExpertAILevelLocked") && appKeyValueStore.getInt("ASDifficultyKey") == AiLevel.Hard.intValue()) {
            if (!game.isMultiplayer() && game.playerDidWin(localPlayer)) {
                int unlockExpertWinsRemaining = appKeyValueStore.getInt("UnlockExpertWinsRemaining");
                // Each qualifying win takes one off the stored count. For example, 1 becomes 0,
                // which meets the <= 0 test below and unlocks Expert.
                unlockExpertWinsRemaining--;
                appKeyValueStore.setInt("UnlockExpertWinsRemaining", unlockExpertWinsRemaining);

                if (unlockExpertWinsRemaining <= 0) {
                    appKeyValueStore.setBoolean("ExpertAILevelLocked", false);

                    // The unlock notice joins the same set as the achievements, so the game-end
                    // dialog waits for both.
                    Finishable expertAiUnlockedMessage = showExpertUnlockedNotice();

                    finishable.add(expertAiUnlockedMessage);
                }
            }
        }

        // The follow-up is attached before any member is added. runIfEmpty at the end of this
        // method is what triggers it when the set stays empty.
        finishable.afterFinished(() -> continueEndOfGameUIFlowAfterAchievements(game));
        finishable.add(showAchievementsEarnedForNotification(notification));

        if (game.playerDidWin(localPlayer)) {
            gameEndSceneController.showVictory();
        } else {
            gameEndSceneController.showDefeat();
        }

        // Per-hand scores are hidden as soon as the game ends; the overall game scores are hidden
        // later, in continueGame.
        scoreDisplayController.hideHandScores();

        // Closes any game-end dialog that is already open, so the one shown after the reveals is
        // the only one.
        hideGameEndView();

        trackGameResult(game);

        finishable.runIfEmpty();
    }

    /**
     * Builds a square image of the expert skill icon, sized from the reveal image width dimension.
     * It shows the image through the reveal message manager with the achievement sound. The
     * returned set finishes when that reveal does.
     */
    protected Finishable showExpertUnlockedNotice() {
        FinishableSet finishable = new FinishableSet();
        finishable.setName("GameDidEndNotificationHandler.showExpertUnlockedNotice");

        Context context = (Context) DependencyInjector.getObjectWithGlobalId("MainActivity");
        int imageSize = Resources.dimenPx(R.dimen.expert_ai_unlock_reveal_image_width);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.skill_level_expert);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));

        RevealOptions options = RevealOptions.expertUnlocked();
        options.setSound(AchievementRevealOptions.achievementSound());

        finishable.add(revealMessageManager.showMessage("Expert AI Unlocked", imageView, options, null));

        return finishable;
    }

    @Override
    public String getHandledNotificationName() {
        return "GameDidEndNotification";
    }

    /**
     * While a game-end dialog is open, the back button acts as the stop-playing choice and returns
     * true to consume the press. With no dialog it returns false and leaves the press to the
     * caller.
     */
    public boolean handleBackButton() {
        GameEndDialog dialog = (GameEndDialog) gameEndDialogLifecycleManager.getDialog();

        if (dialog != null) {
            gameEndDialogDidSelectStopPlaying(dialog, false);

            return true;
        }

        return false;
    }

    @Override
    public void gameEndDialogDidSelectStopPlaying(GameEndDialog dialog, boolean abandoned) {
        hideGameEndView();

        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("gameEndDialogDidSelectStopPlaying(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        // false takes the leaving path: the menu in single player, the table in multiplayer.
        showAdIfNeededAndContinue(false);
    }

    @Override
    public void gameEndDialogDidSelectPlayAgain(GameEndDialog dialog) {
        hideGameEndView();

        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("gameEndDialogDidSelectPlayAgain(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        // true starts another game, unless continueGame finds the multiplayer table gone and falls
        // back to leaving.
        showAdIfNeededAndContinue(true);
    }

    /**
     * Runs once the achievement and unlock reveals are done and chooses what comes next. The
     * notification is reported finished through this method's own set, which never gets members,
     * so runIfEmpty is what fires it.
     */
    private Finishable continueEndOfGameUIFlowAfterAchievements(final CardGameType game) {
        FinishableSet finishable = new FinishableSet();
        finishable.setName("GameDidEndNotificationHandler.continueEndOfGameUIFlowAfterAchievements");
        finishable.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(GameDidEndNotificationHandler.this));

        // The debug flag forces the dialog even when the multiplayer checks below would send the
        // player away.
        if (CardGameDebugConstants.FakeMultiplayerInSinglePlayer) {
            gameEndDialogLifecycleManager.showDialog();
        } else if (game.isMultiplayer() && !multiplayerState.isMatchmaking() && multiplayerState.getCurrentTable() == null) {
            // the table is already gone, so leave after a short delay instead of offering another game
            AndroidUtils.runOnMainLooperAfterDelay(this::leaveTableAfterDelay, 5.0F);
        } else {
            gameEndDialogLifecycleManager.showDialog();
        }

        finishable.runIfEmpty();

        return finishable;
    }

    /**
     * Scheduled from the table-gone branch above. It does nothing if the multiplayer state no
     * longer holds a game when it runs.
     */
    protected void leaveTableAfterDelay() {
        if (multiplayerState.getGame() != null) {
            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("leaveTableAfterDelay(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
            }

            showAdIfNeededAndContinue(false);
        }
    }

    private void hideGameEndView() {
        gameEndDialogLifecycleManager.closeDialog(true);
    }

    /**
     * Called through the lifecycle manager's factory. The title follows whether the local player
     * won, and multiplayer dialogs get their own setup.
     */
    private GameEndDialog createGameEndDialog() {
        GameEndDialog gameEndDialog = new GameEndDialog(mainActivity, this);

        if (game.playerDidWin(localPlayer)) {
            gameEndDialog.setTitle("Congratulations!");
        } else {
            gameEndDialog.setTitle("Try Again");
        }

        if (game.isMultiplayer()) {
            gameEndDialog.setupForMultiplayer(1.75F);
        } else {
            gameEndDialog.setupForSinglePlayer();
        }

        return gameEndDialog;
    }

    private void showAdIfNeededAndContinue(final boolean playAgain) {
        // An ad is only attempted when advertising is on and end-of-game ads exist for the current
        // mode; otherwise the game continues at once.
        if (adHelper.isAdvertisingActive() && adHelper.hasEndOfGameAds(game.isMultiplayer())) {
            // The banner is hidden before the fullscreen ad. It is shown again only on the
            // play-again path in continueGame.
            bannerAdController.hideBannerAd(false, null);

            Function<Boolean> adCallback = new Function<Boolean>() {

                @Override
                public void run(Boolean adWasShown) {
                    // If no ad was shown, the game continues right away on the main looper. When
                    // an ad was shown, continuing is left to the continuation handed to the
                    // controller.
                    if (!adWasShown) {
                        AndroidUtils.runOnMainLooper(() -> continueGame(playAgain));
                    }
                }
            };

            // Play again continues with no delay. Leaving waits the configured
            // GameDidEndBackToMenuDelay, which is 500 ms by default.
            Runnable continuation = () -> new Handler(Looper.getMainLooper()).postDelayed(() -> continueGame(playAgain), playAgain ? 0 : appConfig.getInteger("GameDidEndBackToMenuDelay"));

            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("AdContext", "EndOfGame");
            }};

            fullscreenAdController.tryShowFullscreenAd(params, adCallback, continuation);
        } else {
            continueGame(playAgain);
        }
    }

    private void continueGame(boolean playAgain) {
        boolean isMultiplayer = game.isMultiplayer();

        // A multiplayer game whose table is gone cannot be replayed, so the request becomes a
        // leave. For example, play again with no table ends in didLeaveTable below.
        if (isMultiplayer && multiplayerState.getCurrentTable() == null) {
            playAgain = false;
        }

        // Game scores are hidden in a scene transaction on every path that follows.
        scene.runInTransaction(scoreDisplayController::hideGameScores);

        if (playAgain) {
            if (adHelper.isAdvertisingActive()) {
                bannerAdController.showBannerAd();
            }

            if (isMultiplayer) {
                multiplayerController.prepareForAnotherGame();
            } else {
                cardGameLifecycleManager.startSinglePlayerGame();
            }
        } else {
            // With a table still present the controller leaves it; without one it only reports the
            // table as left, passing null and false.
            if (isMultiplayer) {
                if (multiplayerState.getCurrentTable() != null) {
                    multiplayerController.leaveTable();
                } else {
                    multiplayerController.didLeaveTable(null, false);
                }
            } else {
                cardGameLifecycleManager.backToMenu();
            }
        }
    }

    /**
     * Called once for each end-of-game notification handled, before the achievement reveal is
     * waited on.
     */
    protected abstract void trackGameResult(CardGameType game);

    public void setBannerAdController(BannerAdController bannerAdController) {
        this.bannerAdController = bannerAdController;
    }

    public void setFullscreenAdController(FullscreenAdController fullscreenAdController) {
        this.fullscreenAdController = fullscreenAdController;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    /**
     * Overrides the base setter so this class keeps its own game field, which every method here
     * reads.
     */
    @Override
    public void setGame(CardGameType game) {
        this.game = game;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController<CardGameType> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setRevealMessageManager(RevealMessageManager revealMessageManager) {
        this.revealMessageManager = revealMessageManager;
    }
}
