/*
 * Reports a finished game to analytics as one event, but only when the game has at least one
 * winning player.
 */
package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.ui.notifications.handlers.GameDidEndNotificationHandler;

import java.util.HashMap;

public class EuchreGameDidEndNotificationHandler extends GameDidEndNotificationHandler<EuchreGame> {

    @Override
    protected void trackGameResult(EuchreGame game) {
        if (game.getWinningPlayers() != null && !game.getWinningPlayers().isEmpty()) {
            // Takes the first winner's score minus the local player's score and passes it to
            // groupingForValue with 10, so the event carries a grouped string, not the raw number.
            // When the local player is that first winner, the difference is 0.
            String winningScoreDiffString = AndroidUtils.groupingForValue(game.scoreForPlayer(game.getWinningPlayers().get(0)) - game.scoreForPlayer(this.localPlayer), 10);

            this.analytics.trackEvent("Gameplay/GameEnded", new HashMap<String, Object>() {{
                this.put("PlayerWon", game.playerDidWin(localPlayer) ? "Yes" : "No");
                this.put("Context", game.isMultiplayer() ? "Multiplayer" : "Singleplayer");
                this.put("ScoreDifferenceBetweenWinner", winningScoreDiffString);
            }});
        }
    }
}
