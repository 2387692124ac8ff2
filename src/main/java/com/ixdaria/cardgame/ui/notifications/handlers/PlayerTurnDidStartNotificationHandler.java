/*
 * Marks whose turn it is in the score display, passing along whether autoplay is active. It then
 * waits the gameplay cadence, which is skipped while autoplaying, before reporting completion to
 * the notification processor.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

/**
 * Default handler for the PlayerTurnDidStart notification.
 */
public class PlayerTurnDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        Player player = (Player) notification.getUserData().get(CardGameNotifications.UserInfoPlayerKey);
        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();

        // The score display is updated before any pause, so the turn indicator changes as soon as
        // the transition begins.
        scoreDisplayController.updateCurrentTurn(player, handController.isAutoplaying());

        // pause at the gameplay cadence unless autoplaying
        FinishableSet set = new FinishableSet();
        set.setName("PlayerTurnDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        // Registered ahead of the optional pause, so completion is reported whether or not a delay
        // was added.
        set.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(PlayerTurnDidStartNotificationHandler.this));

        if (!handController.isAutoplaying()) {
            set.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(cardGame.getOptions().getGameSpeed())));
        }

        // finishes right away if nothing was added to the set
        set.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "PlayerTurnDidStartNotification";
    }
}
