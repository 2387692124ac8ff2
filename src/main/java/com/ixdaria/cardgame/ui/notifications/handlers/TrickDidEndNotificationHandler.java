/*
 * Handles the end of a trick. Before the transition it asks the hand's current player to move if
 * that player is an asynchronous AI, and prepares any achievement display. Inside the transition
 * it refreshes trick counts, resets the per-trick play count and queues achievements, a cadence
 * pause and the animation that moves the cards to the winner, reporting completion when they
 * finish. After the transition, if advertising is active, it requests a fullscreen ad whose
 * parameters say whether the game has ended or tricks remain.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.janoside.util.Function;

import java.util.HashMap;
import java.util.Map;

/**
 * Default handler for the TrickDidEndNotification.
 */
public class TrickDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    /**
     * Set in the pre-transition step and read inside the transition for the same notification.
     */
    private Finishable achievementFinishable;

    private AdHelper adHelper;
    private FullscreenAdController fullscreenAdController;

    /**
     * Injection is requested by type for both ad collaborators; the post-transition step
     * dereferences both of them.
     */
    public TrickDidEndNotificationHandler() {
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification notification) {
        super.handleInternalPreSceneTransaction(notification);

        CardGameHand hand = (CardGameHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
        // If the hand's current player is an asynchronous AI, its move is requested before the
        // trick-end animations run.
        if (hand.getCurrentPlayer() instanceof CardGameAsynchronousAIPlayer) {
            ((CardGameAsynchronousAIPlayer)hand.getCurrentPlayer()).makeAsynchronousPlay();
        }

        achievementFinishable = showAchievementsEarnedForNotification(notification);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();

        Player trickWinnerPlayer = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoTrickWinnerKey);
        CardGameHand hand = (CardGameHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowGameplayTiming) {
            DebugHud.lapEnd("Trick", "Stats");
        }

        scoreDisplayController.updateTricksWonCountsForHand(hand);

        // Reset so that the count of cards played starts from zero for the next trick.
        handController.setCardsPlayedInCurrentTrick(0);

        FinishableSet set = new FinishableSet();
        set.setName("TrickDidEndNotificationHandler.handleInternalInsideSceneTransaction");

        // Achievements are queued here only when the hand is over or the local player does not
        // lead the current trick.
        if (hand.handOver() || !hand.getCurrentTrick().getLeadPlayer().equals(localPlayer)) {
            set.add(achievementFinishable);
        }

        // pause at the gameplay cadence
        set.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(cardGame.getOptions().getGameSpeed())));

        // move the played cards to the trick winner
        set.add(trickController.giveTricksToTrickWinner(trickWinnerPlayer, hand, handController.isAutoplaying()));

        // Unlike the turn handlers, this handler does not skip the cadence pause during autoplay;
        // only the card animation receives the autoplay flag.
        set.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(TrickDidEndNotificationHandler.this));
    }

    @Override
    protected void handleInternalPostSceneTransaction(Notification notification) {
        super.handleInternalPostSceneTransaction(notification);

        if (adHelper.isAdvertisingActive()) {
            Map<String, Object> parameters;

            // The value is unboxed to int from the notification's user data.
            int tricksLeftInHand = (int) notification.getUserData().get(CardGameNotifications.UserInfoTricksLeftInHandKey);

            parameters = new HashMap<>();
            // Example: with 0 tricks left and the game over, the request is tagged EndOfGame. With
            // 3 tricks left, or with 0 left while the game continues, it is tagged EndOfTrick with
            // AdContext EndOfHand and TricksLeft 3 (or 0).
            if (tricksLeftInHand == 0 && game.isGameOver()) {
                parameters.put("RequestType", "EndOfGame");
                parameters.put("AdContext", "EndOfGame");
                parameters.put("Multiplayer", game.isMultiplayer());
            } else {
                parameters.put("AdContext", "EndOfHand");
                parameters.put("RequestType", "EndOfTrick");
                parameters.put("TricksLeft", tricksLeftInHand);
                parameters.put("Multiplayer", game.isMultiplayer());
            }
            // The callback ignores its result, so nothing here waits on the ad.
            fullscreenAdController.requestFullscreenAd(parameters, new Function<Boolean>() {
                @Override
                public void run(Boolean unused) {
                }
            });
        }
    }

    @Override
    public String getHandledNotificationName() {
        return "TrickDidEndNotification";
    }

    public void setFullscreenAdController(FullscreenAdController fullscreenAdController) {
        this.fullscreenAdController = fullscreenAdController;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }
}
