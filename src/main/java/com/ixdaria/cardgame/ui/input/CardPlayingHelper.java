package com.ixdaria.cardgame.ui.input;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;

/**
 * The game-specific rules the card touch handlers follow (registered as "CardPlayingHelper"):
 * when the local player may play a card, and which action a played card becomes.
 */
public interface CardPlayingHelper<CardGameType extends CardGame<?, ?>> {

    /**
     * True only while the game waits for the local player to play (or discard) a card and the UI
     * lets a card be played.
     */
    boolean awaitingActionFromLocalPlayer(CardGameType game);

    /**
     * Plays the card for the local player, as the action the game's current stage takes. Returns
     * true when the play was handled.
     */
    boolean handlePlayOfCard(CardGameType game, Card card, CardPlayType playType);
}
