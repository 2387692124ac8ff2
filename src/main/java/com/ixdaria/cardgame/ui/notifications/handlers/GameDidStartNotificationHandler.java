/*
 * Handles the game-start notification. Before the scene transaction it hands the injected game to
 * the subclass to track its options. Inside the transaction it resets the score display for the
 * game carried by the notification and shows achievements, plus hand scores when a debug flag is
 * set. The notification is reported finished when the deal set completes. A private helper cycles
 * the victory and defeat scenes through several card face sets on timed steps.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.notification.Notification;

import java.util.Arrays;

public abstract class GameDidStartNotificationHandler<CardGameType extends CardGame<?,?>> extends GameNotificationHandler<CardGameType> {

    protected AppKeyValueStore appKeyValueStore;
    protected MultiplayerState multiplayerState;

    public GameDidStartNotificationHandler() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification notification) {
        super.handleInternalPreSceneTransaction(notification);

        // Uses the injected game field, while the transaction step below reads the game from the
        // notification object.
        trackGameOptionsUsed(game);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        // The score display is reset for this game before anything else in the transaction is
        // shown.
        CardGameType game = (CardGameType) notification.getObject();

        ((ScoreDisplayController<CardGameType>) scoreDisplayController).resetScores(game);

        FinishableSet deal = new FinishableSet();
        deal.setName("GameDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        deal.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(this));

        deal.add(showAchievementsEarnedForNotification(notification));

        if (CardGameDebugConstants.ShowOnTableScoresOnGameStart) {
            deal.add(scoreDisplayController.showHandScores());
        }

        // runIfEmpty lets the finish callback fire when neither the achievements nor the hand
        // scores added a member.
        deal.runIfEmpty();

        // This debug reset runs after the deal set has been started and is not part of it.
        if (CardGameDebugConstants.ResetAchievements) {
            achievementManager.resetAllAchievements();
        }
    }

    /**
     * Each card face set name gets a ten-unit slot: victory at its start, reset at +3, defeat at
     * +5 and reset at +8. The second name therefore begins at 10 and the fifth at 40.
     */
    private void debugGameEndCardFan() {
        float startTime = 0;

        for (String cardFaceSetName : Arrays.asList("v1", "v2", "v3", "v4", "v5")) {
            // The face set key is written right before each scene change, and each change is
            // wrapped in its own start and commit transaction pair.
            AndroidUtils.runOnMainLooperAfterDelay(() -> {
                appKeyValueStore.setString("ASCardFaceSetNameKey", cardFaceSetName);

                scene.startTransaction();
                gameEndSceneController.showVictory();
                scene.commitTransaction();
            }, startTime);

            AndroidUtils.runOnMainLooperAfterDelay(() -> gameEndSceneController.resetGraphics(null), startTime + 3);

            AndroidUtils.runOnMainLooperAfterDelay(() -> {
                appKeyValueStore.setString("ASCardFaceSetNameKey", cardFaceSetName);

                scene.startTransaction();
                gameEndSceneController.showDefeat();
                scene.commitTransaction();
            }, startTime + 5);

            AndroidUtils.runOnMainLooperAfterDelay(() -> {
                gameEndSceneController.resetGraphics(null);
            }, startTime + 8);

            startTime += 10;
        }
    }

    @Override
    public String getHandledNotificationName() {
        return "GameDidStartNotification";
    }

    @Override
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    /**
     * Called from the pre-transaction step with the injected game.
     */
    protected abstract void trackGameOptionsUsed(CardGameType game);
}
