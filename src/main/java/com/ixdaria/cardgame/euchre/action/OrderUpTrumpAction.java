package com.ixdaria.cardgame.euchre.action;

import com.ixdaria.cardgame.Action;

/**
 * Makes the turned-up card's suit trump; the dealer picks the card up.
 */
public class OrderUpTrumpAction extends Action {
    @Override
    public String toString() {
        return "Pick it up";
    }
}
