/*
 * Handles the hand-start notification. Before the scene transaction it saves single-player games
 * and prepares achievements. Inside the transaction it sets up the hand's scene graph, moves the
 * dealer chip when a controller exists and waits out the gameplay cadence. The notification is
 * reported finished once the set completes. The current-turn display is updated with null right
 * after the set is started.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

public class HandDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    private Finishable achievementFinishable;

    /**
     * This handler's own injected lifecycle manager, set through the overriding setter below and
     * used only to save games.
     */
    private CardGameLifecycleManager<CardGameType> cardGameLifecycleManager;

    public HandDidStartNotificationHandler() {
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification notification) {
        super.handleInternalPreSceneTransaction(notification);

        CardGameType game = (CardGameType) notification.getObject();
        // Only single-player games are saved, so a save is written at the start of each
        // single-player hand.
        if (!game.isMultiplayer()) {
            cardGameLifecycleManager.saveGame(game);
        }

        achievementFinishable = showAchievementsEarnedForNotification(notification);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        CardGameType game = (CardGameType) notification.getObject();
        // The hand comes from the game's current hand, not from the notification's user data as in
        // the hand-end handler.
        CardGameHand nextHand = game.getCurrentHand();

        handController.initializeSceneGraph();

        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        finishable.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(this));

        // The dealer chip controller may be null, in which case no chip move is waited for.
        if (dealerChipController != null) {
            finishable.add(dealerChipController.moveDealerChipToPositionOfDealer(nextHand));
        }

        finishable.add(achievementFinishable);

        // The timed member holds the set open for the cadence of the chosen game speed.
        float handCadenceTime = Durations.gameplayCadence(game.getOptions().getGameSpeed());
        finishable.add(AndroidTimedFinishable.withTime(handCadenceTime));

        finishable.runIfEmpty();

        // Runs right after the set is started, not after it finishes.
        scoreDisplayController.updateCurrentTurn(null);
    }

    @Override
    public String getHandledNotificationName() {
        return "HandDidStartNotification";
    }

    @Override
    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGameType> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }
}
