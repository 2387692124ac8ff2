/*
 * Validates plays by remembering, per player, the actions last offered to them and accepting only
 * an action from that list; a valid play clears the player's entry, so each offer can be used
 * once.
 */
package com.ixdaria.cardgame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CardGameActionValidator<GameType extends CardGame<?, ?>> implements ActionValidator<GameType> {
    private static final Logger logger = LoggerFactory.getLogger(CardGameActionValidator.class.getSimpleName());

    /**
     * Keyed by Player, so lookups rely on Player's equals and hashCode.
     */
    private Map<Player, List<Action>> availableActionsByPlayer = new HashMap<>();

    @Override
    public boolean validateAction(GameType game, Player player, Action action) {
        boolean validAction = (player != null && actionIsValid(game, player, action));

        // Once a play is made, the player is no longer awaiting a play
        //
        if (validAction) {
            availableActionsByPlayer.remove(player);
        }

        return validAction;
    }

    protected boolean actionIsValid(GameType game, Player player, Action action) {
        // contains relies on Action equality.
        return (isAwaitingPlay(player) && getAvailableActions(player).contains(action));
    }

    @Override
    public void playerHasAvailableActions(GameType game, Player player, List<Action> actions) {
        // Copies the list so later changes by the game don't alter the offer; a null or empty list
        // still marks the player as awaiting, but no action can then pass.
        availableActionsByPlayer.put(player, (actions != null ? new ArrayList<>(actions) : new ArrayList<>()));

        if (actions == null || actions.size() == 0) {
            logger.error("{}: player has no available actions\nPlayer: {}", game.getClass().getSimpleName(), player);

        }
    }

    public boolean isAwaitingPlay(Player player) {
        return availableActionsByPlayer.containsKey(player);
    }

    public List<Action> getAvailableActions(Player player) {
        List<Action> actions = availableActionsByPlayer.get(player);

        if (actions != null) {
            return actions;
        }

        return new ArrayList<>();
    }
}
