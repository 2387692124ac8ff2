package com.ixdaria.cardgame.euchre.action;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Suit;

/**
 * Not a CallTrumpAction: the AI and the UI tell the two apart by class.
 */
public class CallTrumpAndGoAloneAction extends Action {
    private final Suit suit;

    public CallTrumpAndGoAloneAction(Suit suit) {
        this.suit = suit;
    }

    public Suit getSuit() {
        return suit;
    }

    @Override
    protected Object getValue() {
        return suit;
    }

    @Override
    public String toString() {
        return suit.symbolString() + " " + suit.name() + "\nI'm goin' alone";
    }
}
