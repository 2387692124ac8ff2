/*
 * AI player driven by an AIPersonality: construction copies the personality's name onto the player
 * and sets the engine's AI level to its skill level. The coded form stores the personality under
 * "personality" after the superclass's own fields.
 */
package com.ixdaria.cardgame.ui.aipersonalities;

import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.coding.Coder;

public class AIPersonalityPlayer extends CardGameAsynchronousAIPlayer {

    private AIPersonality personality;

    public AIPersonalityPlayer(final CardGameAIEngine<?> aiEngine, final AIPersonality personality)
    {
        super(aiEngine);
        this.personality = personality;

        // The personality must be non-null here, since its getters are called straight away.
        setName(personality.getName());
        getAiEngine().setAiLevel(personality.getSkillLevel());
    }

    /**
     * Skips setName and the engine level setup; initializeWithCoder restores only the personality
     * itself.
     */
    public AIPersonalityPlayer() {}     // For Codable

    @Override
    public void initializeWithCoder(final Coder coder) {
        super.initializeWithCoder(coder);
        // The key must match the one written in encodeWithCoder.
        personality = (AIPersonality)coder.decodeObject("personality");
    }

    @Override
    public void encodeWithCoder(final Coder coder) {
        super.encodeWithCoder(coder);
        coder.encodeObject("personality", this.personality);
    }

    public AIPersonality getPersonality() {
        return personality;
    }
}
