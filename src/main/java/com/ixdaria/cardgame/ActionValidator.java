package com.ixdaria.cardgame;

import java.util.List;

/**
 * Tracks when the game asks a player to make a play, and then checks
 * whether the play they actually make is valid.
 */
public interface ActionValidator<GameType extends CardGame<?, ?>> {
    /**
     * Called before the player is asked to play.
     */
    void playerHasAvailableActions(GameType game, Player player, List<Action> actions);
    /**
     * Returning false makes the game ignore the action.
     */
    boolean validateAction(GameType game, Player player, Action action);
}
