/*
 * Holds the suit named in the call round; EuchreHand offers one for each real suit except the
 * turned card's and makes that suit trump without going alone.
 */
package com.ixdaria.cardgame.euchre.action;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Suit;

/**
 * Names a suit other than the turned-down card's as trump.
 */
public class CallTrumpAction extends Action {
    private final Suit suit;

    public CallTrumpAction(Suit suit) {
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
        return suit.symbolString() + " " + suit.name();
    }
}
