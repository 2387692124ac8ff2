/*
 * Wraps a personality for play and, at construction, sets the Euchre AI engine's trump-calling
 * strategy to that personality's strategy.
 */
package com.ixdaria.euchre.aipersonalities;

import com.ixdaria.cardgame.euchre.EuchreAIEngine;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayer;

public class EuchreAIPersonalityPlayer extends AIPersonalityPlayer {
    // For deserialization
    public EuchreAIPersonalityPlayer() {}

	public EuchreAIPersonalityPlayer(EuchreAIEngine aiEngine, EuchreAIPersonality personality) {
		super(aiEngine, personality);
		aiEngine.setTrumpCallStrategy(personality.getTrumpCallStrategy());
	}
}
