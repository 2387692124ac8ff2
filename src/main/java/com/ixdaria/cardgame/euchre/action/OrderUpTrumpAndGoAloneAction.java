/*
 * Ordering up alone; not offered to the dealer's partner under Canadian loner.
 */
package com.ixdaria.cardgame.euchre.action;

import com.ixdaria.cardgame.Action;

public class OrderUpTrumpAndGoAloneAction extends Action {
    @Override
    public String toString() {
        return "Pick it up\nI'm goin' alone";
    }
}
