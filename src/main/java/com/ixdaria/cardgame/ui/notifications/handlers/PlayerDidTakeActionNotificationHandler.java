/*
 * Handles the notice that a player has taken an action. Before the scene transition it saves
 * single-player games through the lifecycle manager and prepares the achievement display, keeping
 * it in a field. Inside the transition it animates a played card through the hand controller, or
 * passes any other action to the subclass, then adds the achievement finishable and, outside
 * autoplay, a cadence pause. When the whole set finishes, the notification processor is told the
 * handler is done.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

public abstract class PlayerDidTakeActionNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    /**
     * Produced in the pre-transition step and consumed inside the transition, so the two steps
     * must run in that order for each notification.
     */
    private Finishable achievementFinishable;

    private CardGameLifecycleManager<CardGameType> cardGameLifecycleManager;

    public PlayerDidTakeActionNotificationHandler() {
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification notification) {
        super.handleInternalPreSceneTransaction(notification);

        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();

        // Only single-player games are saved here; multiplayer games are skipped.
        if (!cardGame.isMultiplayer()) {
            cardGameLifecycleManager.saveGame((CardGameType) cardGame);
        }

        achievementFinishable = showAchievementsEarnedForNotification(notification);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();

        Player player = (Player) notification.getUserData().get(CardGameNotifications.UserInfoPlayerKey);

        Action action = (Action) notification.getUserData().get(CardGameNotifications.UserInfoPlayerActionKey);

        FinishableSet set = new FinishableSet();
        set.setName("PlayerDidTakeActionNotificationHandler.handleInternalInsideSceneTransaction");

        // Update the UI for the action
        if (action instanceof PlayCardAction) {

            // Card playing is turned off before the animation starts, so the user cannot play
            // another card while this one moves.
            handController.setCardPlayingAllowed(false);
            set.add(((HandController) handController).playCard(cardGame, (PlayCardAction)action, player));
        } else {
            // The subclass returns the finishable for whatever UI an action other than a card play
            // needs.
            set.add(handleNonPlayCardAction(notification, (CardGameType)cardGame, player, action));
        }


        // after updating the UI, notify the processor we're done
        set.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(PlayerDidTakeActionNotificationHandler.this));

        // If we earned achievements, show those notifications
        set.add(achievementFinishable);


        // Skipped during autoplay so that actions follow each other without the cadence pause.
        if (!handController.isAutoplaying()) {
            set.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(cardGame.getOptions().getGameSpeed())));
        }

        set.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "PlayerDidTakeActionNotification";
    }

    /**
     * Must return the finishable that the set waits on for a non-card action.
     */
    protected abstract Finishable handleNonPlayCardAction(Notification notification, CardGameType cardGame, Player player, Action action);

    @Override
    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGameType> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }
}
