package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.Player;

/**
 * The game screen's Boot buttons for other players, and whether the local player owes a play.
 */
public interface MultiplayerActivityMonitorDelegate {
    void showBootButtonForPlayer(Player player);

    void hideBootButtonForPlayer(Player player);

    boolean isAwaitingHumanPlayer();
}
