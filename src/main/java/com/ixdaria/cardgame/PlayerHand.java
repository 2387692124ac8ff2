/*
 * Keeps a player's current and dealt card lists and round-trips all three fields through a Coder
 * by key.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards one player holds in a hand, and the cards they were dealt in deal order.
 */
public class PlayerHand implements Codable {
    private Player player;
    private List<Card> cards = new ArrayList<>();
    private List<Card> initialCards = new ArrayList<>();

    public PlayerHand() {
    }

    public PlayerHand(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Returns the live list, so callers that add or remove cards change the hand itself.
     */
    public List<Card> getCards() {
        return cards;
    }

    public List<Card> getInitialCards() {
        return initialCards;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        player = coder.decodeObject("player");
        // Decoded lists are copied into new ArrayLists so the hand can be changed afterwards
        // whatever list the coder returned.
        cards = new ArrayList<>(coder.<List<Card>>decodeObject("cards"));
        initialCards = new ArrayList<>(coder.<List<Card>>decodeObject("initialCards"));
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("player", player);
        coder.encodeObject("cards", cards);
        coder.encodeObject("initialCards", initialCards);
    }
}
