package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameDelegate;
import com.ixdaria.cardgame.CardGameOptions;
import com.ixdaria.cardgame.Player;
import com.ixdaria.json.JsonSerializer;

import java.util.Map;
import java.util.Set;

/**
 * The game-specific part of online play: the game's options and serializer, and the hooks of a
 * game played against the room server. Each game's deck comes from the server, so the delegate is
 * the game's CardGameDelegate. Registered as "MultiplayerDelegate".
 */
public interface MultiplayerDelegate<G extends CardGame<?, ?>, O extends CardGameOptions> extends CardGameDelegate {

    /**
     * The option names this client can play, sent to the server at login.
     */
    Set<String> getClientSupportedOptions();

    O createGameOptions(Map<String, Object> options);

    /**
     * Reads the server's game state into a game whose players are this app's: the local player at
     * its own seat and networked players at the others.
     */
    JsonSerializer createGameSerializer();

    void startNewGame(G game);

    /**
     * The game screen has shown that the player's turn has come; a networked player's action from
     * the server can be played now.
     */
    void playerIsAwaitingPlayInUI(Player player);
}
