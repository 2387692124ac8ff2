/*
 * Clears away the dealer-selection scene once the initial dealer is known. It empties the hand
 * base, dismisses the blackjack deal message, moves the turn indicator to the dealer and has the
 * Euchre deck controller clean up. The message dismissal, the turn update and a pause scaled by
 * game speed run as one FinishableSet, and the notification processor is told the notification is
 * handled when that set finishes.
 */
package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreDeckController;
import com.ixdaria.notification.Notification;

public class SelectInitialDealerDidEndNotificationHandler<CardGameType extends CardGame<?, ?>>
        extends GameNotificationHandler<CardGameType> {

    private EuchreDeckController euchreDeckController;


    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        @SuppressWarnings("unchecked")
        CardGame<?, ?> game = (CardGame<?, ?>)notification.getObject();
        // The dealer is read from the notification's user data under a string key, and the cast
        // expects a Player there.
        Player initialDealer = (Player)notification.getUserData().get("UserInfoInitialDealerKey");

        handController.cleanupHandBase();

        final FinishableSet finishables = new FinishableSet();
        finishables.setName("SelectInitialDealerDidEndNotificationHandler.handleInternalInsideSceneTransaction");

        finishables.add(userMessageController.dismissMessage("BlackJackDealMessage"));
        finishables.add(scoreDisplayController.updateCurrentTurn(initialDealer));

        ((EuchreDeckController)deckController).cleanupAfterDealerSelection();

        // The callback is attached before the pause is added and before runIfEmpty is called, so
        // the processor is released only after the set's steps end.
        finishables.afterFinished(() -> {
            gameNotificationProcessor.finishedHandlingCurrentNotification(this);
        });

        finishables.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(game.getOptions().getGameSpeed())));

        finishables.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "SelectInitialDealerDidEndNotification";
    }
}
