/*
 * Reacts when a player is asked to act. Before the scene transition it reads the stored autoplay
 * preference, writes it onto the hand, decides whether autoplay applies, and asks an asynchronous
 * AI player to start its move. Inside the transition it builds a FinishableSet of delays, switches
 * the hand controller's autoplay state and hands off to handlePlayerRequest. The isAutoplayable
 * field carries the decision from the pre-transition step to the inside step, so the pre step must
 * run first for the same notification. Local UI players go to the subclass hook; any other player
 * reports completion to the notification processor once the set finishes.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.notification.Notification;

import java.util.HashMap;

/**
 * Default handler for the PlayerDidReceiveActionRequest notification.
 */
public abstract class PlayerDidReceiveActionRequestNotificationHandler<CardGameType extends CardGame<?, ?>, CardGameHandType extends CardGameHand> extends GameNotificationHandler<CardGameType> {

    /* package */ boolean isAutoplayable = false;

    /**
     * Filled by dependency injection under the KeyValueStore key and read in the pre-transition
     * step for the autoplay preference.
     */
    private AppKeyValueStore appKeyValueStore;
    private MultiplayerDelegate<?, ?> multiplayerDelegate;

    /**
     * Injection is requested by key and field name. Both collaborators must be set before the
     * first notification is handled, because the pre-transition step dereferences them; the
     * delegate is only used for multiplayer AI players.
     */
    public PlayerDidReceiveActionRequestNotificationHandler() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification notification) {
        super.handleInternalPreSceneTransaction(notification);

        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();
        CardGameHand hand = (CardGameHand) notification.getUserData().get(CardGameNotifications.UserInfoHandKey);

        // determine autoplayability
        boolean shouldAutoplay = appKeyValueStore.getBoolean("ASAutoplayKey");
        // The preference is written onto the hand even in multiplayer games; the multiplayer and
        // hand checks only affect isAutoplayable below.
        hand.setAllowsAutoplay(shouldAutoplay);

        // autoplay is allowed when it's not a multiplayer game, the user has configured that setting, and the hand supports autoplay
        isAutoplayable = (shouldAutoplay && !cardGame.isMultiplayer() && hand.isAutoplayable());

        // if the acting player is an async AI player, tell it to get its move before showing the UI update
        Player playerToRespond = (Player) notification.getUserData().get(CardGameNotifications.UserInfoPlayerKey);
        if (playerToRespond instanceof CardGameAsynchronousAIPlayer) {
            ((CardGameAsynchronousAIPlayer)playerToRespond).makeAsynchronousPlay();

            // In multiplayer games the delegate is also told that this AI player is awaiting a
            // play in the UI.
            if (cardGame.isMultiplayer()) {
                multiplayerDelegate.playerIsAwaitingPlayInUI(playerToRespond);
            }
        }
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();

        CardGameHand hand = (CardGameHand) notification.getUserData().get(CardGameNotifications.UserInfoHandKey);

        Player playerToRespond = (Player) notification.getUserData().get(CardGameNotifications.UserInfoPlayerKey);

        // Collects every delay and animation for this request; the handler's work on the
        // notification ends when the set finishes.
        FinishableSet set = new FinishableSet();
        set.setName("PlayerDidReceiveActionRequestNotificationHandler.handleInternalInsideSceneTransaction");

        // when autoplay is about to start, wait before it begins and record how many tricks it will play
        if (isAutoplayable && !handController.isAutoplaying()) {
            // The wait comes from delayBeforeAutoplay, which is zero here unless a subclass
            // overrides it.
            set.add(AndroidTimedFinishable.withTime(delayBeforeAutoplay()));

            // Counts the tricks still to be played, which autoplay will cover: with 13 total
            // tricks and 5 completed, 8 is reported to analytics as the string "8".
            int tricksAutoplaying = hand.getTotalTricksCount() - hand.getCompletedTricks().size();
            analytics.cacheEvent("Gameplay/AutoplayActivated", new HashMap<String, Object>() {{
                put("TricksPlayedViaAutoplay", String.valueOf(tricksAutoplaying));
            }});
        }

        // Runs after the check above, so the 'not yet autoplaying' test sees the previous state.
        // Because it runs for every request, autoplay is switched off again whenever
        // isAutoplayable is false.
        handController.setAutoplaying(hand, isAutoplayable);

        // Autoplay skips the cadence pause so that autoplayed plays follow each other without
        // waiting.
        if (!handController.isAutoplaying()) {
            set.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(cardGame.getOptions().getGameSpeed())));
        }

        // The subclass hook may add more finishables to the set before it is started below.
        handlePlayerRequest(set, playerToRespond, (CardGameType)cardGame, (CardGameHandType)hand);

        // finishes right away if nothing was added to the set
        set.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "PlayerDidReceiveActionRequestNotification";
    }

    /**
     * Routes by player type. A CardGameUIHumanPlayer goes to the subclass hook, and no completion
     * callback is registered on that path here. Any other player reports completion once the set's
     * delays run out.
     */
    protected void handlePlayerRequest(FinishableSet set, Player playerToRespond, CardGameType cardGame, CardGameHandType hand) {
        if (playerToRespond instanceof CardGameUIHumanPlayer) {
            handleLocalPlayerRequest(set, playerToRespond, cardGame, hand);
        } else {
            set.afterFinished(() -> {
                // non-UI players need no further UI work here
                gameNotificationProcessor.finishedHandlingCurrentNotification(PlayerDidReceiveActionRequestNotificationHandler.this);
            });
        }
    }

    protected abstract void handleLocalPlayerRequest(FinishableSet set, Player localPlayer, CardGameType cardGame, CardGameHandType hand);

    @Override
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate<?, ?> multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    /**
     * Wait passed to AndroidTimedFinishable.withTime when autoplay is about to begin; zero here,
     * and subclasses may override it to pause first.
     */
    public float delayBeforeAutoplay() {
        return 0.0f;
    }
}
