/*
 * When a deal ends, this starts the hand-score display and returns it as the only Finishable the
 * caller waits on. Player setup, the game scores and the turn update with null all run at once and
 * are not tracked in the set.
 */
package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.ui.notifications.handlers.DealDidEndNotificationHandler;

public class EuchreDealDidEndNotificationHandler extends DealDidEndNotificationHandler<EuchreGame> {

    @Override
    protected Finishable performAppSpecificActions() {
        FinishableSet finishableSet = new FinishableSet();

        finishableSet.add(this.scoreDisplayController.showHandScores());

        this.scoreDisplayController.initializePlayers(this.game);
        this.scoreDisplayController.showGameScores();
        this.scoreDisplayController.updateCurrentTurn(null);

        return finishableSet;
    }
}
