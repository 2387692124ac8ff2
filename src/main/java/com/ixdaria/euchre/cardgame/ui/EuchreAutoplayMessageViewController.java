/*
 * Supplies the autoplay message as fixed text; the hand argument is not used.
 */
package com.ixdaria.euchre.cardgame.ui;

import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.ui.viewcontrollers.AutoplayMessageViewController;

public class EuchreAutoplayMessageViewController extends AutoplayMessageViewController {
    @Override
    protected String getAutoplayText(CardGameHand hand) {
        return "Autoplay (finishing hand)";
    }
}
