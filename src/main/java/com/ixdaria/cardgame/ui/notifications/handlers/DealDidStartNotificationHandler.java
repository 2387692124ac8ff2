/*
 * Handles the start of a deal by running the deck's deal animation alongside a pause sized by the
 * game speed, then, once both complete, fanning out the local player's cards in a new scene
 * transaction. The processor is told the notification is finished only after the fan-out
 * completes, so the next notification waits for the cards to be fanned.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.notification.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DealDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType>  {

    private static final Logger logger = LoggerFactory.getLogger("DealDidStartNotificationHandler");

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        // The notification's object must be the CardGame; any other type makes this cast throw.
        CardGame<?, ?> game = (CardGame<?, ?>)notification.getObject();

        FinishableSet dealFinishables = new FinishableSet();
        dealFinishables.setName("DealDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        // The fan-out is chained to the deal animation and the pause, and is run inside its own
        // scene transaction.
        dealFinishables.afterFinished(() -> scene.runInTransaction(() -> {
            // The current hand is read when the callback runs, after the deal has completed, not
            // when the notification arrived.
            FinishableSet fanOutLocalPlayerCards = handController.fanOutLocalPlayerCards(game.getCurrentHand());
            fanOutLocalPlayerCards.afterFinished(() -> {
                // The finish is reported from the fan-out set, not from dealFinishables, so the
                // queue advances only after the cards are fanned.
                gameNotificationProcessor.finishedHandlingCurrentNotification(this);
            });

            fanOutLocalPlayerCards.runIfEmpty();
        }));

        // Assumes the inherited deckController is a DeckController; any other type makes this cast
        // throw.
        Finishable dealAnimation = ((DeckController)deckController).dealCards(game);
        dealFinishables.add(dealAnimation);

        Finishable pause = AndroidTimedFinishable.withTime(Durations.gameplayCadence(game.getOptions().getGameSpeed()));
        dealFinishables.add(pause);
    }

    @Override
    public String getHandledNotificationName() {
        return "DealDidStartNotification";
    }
}
