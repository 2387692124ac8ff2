/*
 * Debug helper for Euchre; its one override makes createNewGame return a fresh EuchreGame on each
 * call.
 */
package com.ixdaria.euchre;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.ui.CardGameDebugHelper;

public class EuchreDebugHelper extends CardGameDebugHelper {
	
    public CardGame createNewGame() {
    	return new EuchreGame();
    }
}
