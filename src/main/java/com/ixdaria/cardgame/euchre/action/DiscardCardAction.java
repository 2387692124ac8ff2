package com.ixdaria.cardgame.euchre.action;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;

/**
 * The dealer's discard after picking up. Not a PlayCardAction, so it is never animated as a play.
 */
public class DiscardCardAction extends Action {
    private final Card card;

    public DiscardCardAction(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    @Override
    protected Object getValue() {
        return card;
    }

    @Override
    public String toString() {
        return "Discard " + card;
    }
}
