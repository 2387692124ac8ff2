package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.List;

public abstract class CardGameAIEngine<GameType extends CardGame<?, ?>> implements Codable {
    protected Player player;
    protected AiLevel aiLevel;
    private CardGameAIEngineWeights weights = new CardGameAIEngineWeights();

    public CardGameAIEngine() {
        // This runs inside the superclass constructor, before subclass fields are initialised. An
        // override must not depend on instance fields.
        String resourcePath = getWeightsResourcePath();

        if (resourcePath != null) {
            // A missing resource throws IllegalArgumentException and aborts construction.
            weights.loadWeights(this.getClass(), resourcePath);
        }
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        player = (Player) coder.decodeObject("player");

        // The V2 key is preferred because the legacy key cannot hold Expert. If neither key is
        // present, aiLevel stays null.
        if (coder.containsKey("aiLevelV2")) {
            aiLevel = coder.decodeEnum("aiLevelV2", AiLevel.class);
        } else if (coder.containsKey("aiLevel")) {
            aiLevel = coder.decodeEnum("aiLevel", AiLevel.class);
        }
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("player", player);

        // The legacy key stores Expert as Hard
        coder.encodeEnum("aiLevel", (aiLevel == AiLevel.Expert ? AiLevel.Hard : aiLevel));
        // Writing both keys lets readers that only know "aiLevel" still load the level, at most as
        // Hard.
        coder.encodeEnum("aiLevelV2", aiLevel);
    }

    protected String getWeightsResourcePath() {
        return null;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public CardGameAIEngineWeights getWeights() {
        return weights;
    }

    // MARK - Abstract and Overridden Public Methods

    /**
     * Choose the best available action to take in the game, using the available actions provided by the game
     * as well as the current state of the rest of the game.
     */
    public abstract Action chooseBestActionInGame(GameType game, List<Action> availableActions);

    public AiLevel getAiLevel() {
        return aiLevel;
    }

    public void setAiLevel(AiLevel aiLevel) {
        this.aiLevel = aiLevel;
    }
}
