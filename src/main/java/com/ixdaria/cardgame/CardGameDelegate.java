package com.ixdaria.cardgame;

/**
 * Takes over deck preparation for a new hand. It must end by calling
 * game.startNewHandWithShuffledDeck(deck).
 */
public interface CardGameDelegate {
    void prepareDeckForNewHandInGame(CardGame<?, ?> game);
}
