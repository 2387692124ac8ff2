/*
 * Pauses at the end of a player's turn for the gameplay cadence derived from the game's speed
 * option, unless the hand controller is autoplaying, and then tells the notification processor it
 * has finished.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

/**
 * Default handler for the PlayerTurnDidEnd notification.
 */
public class PlayerTurnDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();

        // pause at the gameplay cadence unless autoplaying
        FinishableSet set = new FinishableSet();
        set.setName("PlayerTurnDidEndNotificationHandler.handleInternalInsideSceneTransaction");
        // The completion callback is registered before any finishable is added, so it fires
        // whether the set waits on the pause or finishes at once.
        set.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(PlayerTurnDidEndNotificationHandler.this));

        if (!handController.isAutoplaying()) {
            set.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(cardGame.getOptions().getGameSpeed())));
        }

        // finishes right away if nothing was added to the set
        set.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "PlayerTurnDidEndNotification";
    }
}
