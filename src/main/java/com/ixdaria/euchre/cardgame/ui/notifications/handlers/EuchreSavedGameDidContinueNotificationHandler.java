package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.ui.notifications.handlers.SavedGameDidContinueNotificationHandler;
import com.ixdaria.notification.Notification;

public class EuchreSavedGameDidContinueNotificationHandler extends SavedGameDidContinueNotificationHandler<EuchreGame> {

    /**
     * When a saved game resumes, the deal animations that normally place the dealer chip and turn
     * marker do not run, so both are set directly from the current hand.
     */
    @Override
    protected void performAppSpecificActions(Notification notification, FinishableSet basicActions) {
        // The dealer chip won't be setup properly. To ensure it is repositioned properly, position it
        // immediately here.
        dealerChipController.moveDealerChipToPositionOfDealer(game.getCurrentHand());

        // Also the player turn notch need to be updated
        Player currentPlayer = game.getCurrentHand().getCurrentPlayer();
        scoreDisplayController.updateCurrentTurn(currentPlayer, 0.5f);
    }

}
