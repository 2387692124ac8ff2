/*
 * Marks the start of a trick. When the debug HUD's gameplay timing is on, it starts the Trick lap
 * that the trick-end handler closes. It then reports completion to the notification processor,
 * pausing first only while autoplaying.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

/**
 * Default handler for the TrickDidStartNotification notification.
 */
public class TrickDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {

        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();

        // Both debug flags must be on; the lap named Trick is ended with its stats when the trick
        // finishes.
        if (AndroidDebugConstants.ShowDebugHud && DebugHud.ShowGameplayTiming) {
            DebugHud.lapStart("Trick");
        }

        FinishableSet set = new FinishableSet();
        set.setName("TrickDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        // Registered before the optional pause, so completion is reported whether or not a delay
        // was added.
        set.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(TrickDidStartNotificationHandler.this));

        // pause at the gameplay cadence while autoplaying
        if (handController.isAutoplaying()) {
            // Unlike the turn handlers, the pause here applies only during autoplay, which puts a
            // gap between autoplayed tricks.
            set.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(cardGame.getOptions().getGameSpeed())));
        }

        // finishes right away if nothing was added to the set
        set.runIfEmpty();

    }

    @Override
    public String getHandledNotificationName() {
        return "TrickDidStartNotification";
    }
}
