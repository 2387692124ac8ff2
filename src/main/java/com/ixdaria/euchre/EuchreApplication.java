/*
 * Hooks Euchre's object graph into the card-game application by delegating creation to
 * EuchreObjectFactory.
 */
package com.ixdaria.euchre;

import com.ixdaria.cardgame.ui.CardGameApplication;

public class EuchreApplication extends CardGameApplication {

	@Override
	protected void createCardGameObjects() {
	    EuchreObjectFactory.createObjects();
	}
}
