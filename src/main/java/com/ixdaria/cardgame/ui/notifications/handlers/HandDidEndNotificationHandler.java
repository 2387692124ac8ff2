/*
 * Handles the hand-end notification. Achievements are prepared before the scene transaction and
 * joined inside it with optional bottom-card cleanup, subclass actions and a timed pause based on
 * game speed. The notification processor is paused while this runs. When the set completes it
 * calls cleanup, which clears the hand base, reports the notification finished and restarts the
 * processor only if a subclass asks. Analytics events are cached for the hand and its tricks, and
 * scores are updated along the way.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    private static final Logger logger = LoggerFactory.getLogger("HandDidEndNotificationHandler");

    /**
     * Set in the pre-transaction step and consumed by the transaction step for the same
     * notification.
     */
    private Finishable achievementFinishable;

    @Override
    protected void handleInternalPreSceneTransaction(Notification notification) {
        super.handleInternalPreSceneTransaction(notification);

        achievementFinishable = showAchievementsEarnedForNotification(notification);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        logger.trace("Hand Ended");

        CardGameType game = (CardGameType) notification.getObject();
        CardGameHand hand = (CardGameHand) notification.getUserData().get(CardGameNotifications.UserInfoHandKey);


        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandDidEndNotificationHandler.handleInternalInsideSceneTransaction");

        if (shouldCleanupHandBase(hand)) {
            finishable.add(handController.cleanupBottomPlayersCards());
        }

        HashMap<String, Object> properties = new HashMap<String, Object>() {{
            put("Context", game.isMultiplayer() ? "Multiplayer" : "Singleplayer");
        }};
        analytics.cacheEvent("Gameplay/HandEnded", properties);

        // One CardPlayed event is cached per completed trick. A hand with 13 completed tricks
        // caches 13 of them after the single HandEnded event.
        for (int i = 0; i < hand.getCompletedTricks().size(); i++) {
            analytics.cacheEvent("Gameplay/CardPlayed", properties);
        }

        // Started again from cleanup only when shouldStartGameNotificationProcessor returns true;
        // with the default false this handler does not restart it.
        gameNotificationProcessor.pause();

        scoreDisplayController.updateTricksWonCountsForHand(hand);

        // The game score update waits 0.5 after the trick counts are shown and runs in its own
        // transaction.
        AndroidUtils.runOnMainLooperAfterDelay(() -> scene.runInTransaction(() -> scoreDisplayController.updateGameScoreForGame(game)), 0.5F);

        handController.setAutoplaying(hand, false);

        finishable.add(achievementFinishable);
        finishable.add(performAppSpecificActions(notification));
        finishable.afterFinished(this::cleanup);

        // The timed member keeps the set from finishing until the cadence for the game speed has
        // passed, even when the other members finish sooner.
        float handCadenceTime = Durations.gameplayCadence(game.getOptions().getGameSpeed());
        finishable.add(AndroidTimedFinishable.withTime(handCadenceTime));

        finishable.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "HandDidEndNotification";
    }

    /**
     * Runs when the set finishes. The hand base cleanup, the finish report and the optional
     * restart all happen inside one scene transaction.
     */
    public void cleanup() {
        scene.runInTransaction(() -> {
            handController.cleanupHandBase();

            gameNotificationProcessor.finishedHandlingCurrentNotification(this);

            if (shouldStartGameNotificationProcessor()) {
                gameNotificationProcessor.start();
            }
        });
    }

    /**
     * Hook for subclasses; the default empty set adds no wait.
     */
    public Finishable performAppSpecificActions(Notification notification) {
        return new FinishableSet();
    }

    /**
     * Hook for subclasses; the default false skips the bottom-player card cleanup.
     */
    public boolean shouldCleanupHandBase(CardGameHand hand) {
        return false;
    }

    public boolean shouldStartGameNotificationProcessor() {
        return false;
    }
}
