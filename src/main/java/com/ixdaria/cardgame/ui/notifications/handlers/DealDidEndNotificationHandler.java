/*
 * Handles the end of a deal by showing the game buttons at once and then waiting for an
 * app-specific hook and a pause sized by the game speed to complete before reporting the
 * notification finished to the processor.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

public class DealDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        // The notification's object must be the CardGame; any other type makes this cast throw.
        CardGame<?, ?> game = (CardGame<?, ?>)notification.getObject();

        FinishableSet dealEndFinishables = new FinishableSet();
        dealEndFinishables.setName("DealDidEndNotificationHandler.handleInternalInsideSceneTransaction");
        // The callback is attached before any member is added, so it is in place however quickly
        // they complete.
        dealEndFinishables.afterFinished(() -> {
            gameNotificationProcessor.finishedHandlingCurrentNotification(this);
        });

        dealEndFinishables.add(performAppSpecificActions());

        Finishable pause = AndroidTimedFinishable.withTime(Durations.gameplayCadence(game.getOptions().getGameSpeed()));
        dealEndFinishables.add(pause);

        // The buttons appear straight away rather than after the pause.
        cardGameLifecycleManager.showGameButtons(game.isMultiplayer());

        dealEndFinishables.runIfEmpty();
    }

    /**
     * Subclasses override this to add their own work to the deal-end wait; the default empty set
     * adds nothing.
     */
    protected Finishable performAppSpecificActions() {
        return new FinishableSet();
    }

    @Override
    public String getHandledNotificationName() {
        return "DealDidEndNotification";
    }
}
