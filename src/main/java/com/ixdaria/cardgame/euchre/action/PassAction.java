/*
 * Four passes in a row end a round: order-up moves to calling, and calling ends the hand.
 */
package com.ixdaria.cardgame.euchre.action;

import com.ixdaria.cardgame.Action;

public class PassAction extends Action {
    @Override
    public String toString() {
        return "Pass";
    }
}
