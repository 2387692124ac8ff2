/*
 * Restores the table when a saved game is continued. Inside the scene transition it rebuilds the
 * hand scene graph, lets the deck controller restore from the game, and fans out the local
 * player's cards, calling continueGame only once that animation finishes. It then enables card
 * selection, runs the subclass hook, refreshes hand, game and trick scores, and shows the game
 * buttons.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.notification.Notification;

/**
 * Default handler for the SavedGameDidContinueNotification notification.
 */
public abstract class SavedGameDidContinueNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        FinishableSet set = new FinishableSet();

        CardGame<?, ?> cardGame = (CardGame<?, ?>) notification.getObject();

        // Empty hook here; subclasses may override it to react to the game starting before the
        // scene is rebuilt.
        gameDidStart();

        handController.initializeSceneGraph();

        ((DeckController) deckController).continueSavedGame(cardGame);

        FinishableSet fanOutSet = new FinishableSet();
        fanOutSet.setName("fanOutPlayerCardsFinishableSet");
        // continueGame is deferred until the fan-out ends, so play resumes only after the cards
        // are on screen.
        fanOutSet.afterFinished(() -> cardGame.continueGame());

        fanOutSet.add(handController.fanOutLocalPlayerCards(cardGame.getCurrentHand()));

        fanOutSet.runIfEmpty();

        handController.setHumanCardsPlayability();
        handController.makeCardsSelectable();

        // The hook receives the outer set and can add finishables that delay the completion
        // report.
        performAppSpecificActions(notification, set);

        scoreDisplayController.showHandScores();
        scoreDisplayController.showGameScores();
        ((ScoreDisplayController) scoreDisplayController).updateGameScoreForGame(cardGame);
        scoreDisplayController.updateTricksWonCountsForHand(cardGame.getCurrentHand());

        cardGameLifecycleManager.showGameButtons(cardGame.isMultiplayer());

        // notify the processor once the set has finished
        set.afterFinished(() -> gameNotificationProcessor.finishedHandlingCurrentNotification(SavedGameDidContinueNotificationHandler.this));

        // The completion callback is registered after the hook has run, and then the set is
        // started.
        set.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "SavedGameDidContinueNotification";
    }

    protected abstract void performAppSpecificActions(Notification notification, FinishableSet set);

    protected void gameDidStart() {
    }
}
