package com.ixdaria.cardgame;

import com.ixdaria.coding.Coder;
import com.janoside.util.RandomUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An AI player delegates its play decisions to a CardGameAIEngine.
 * Different games can subclass CardGameAIEngine with different implementations for how to
 * play.
 */
public class CardGameAIPlayer extends Player {
    protected CardGameAIEngine aiEngine;

    /**
     * The engine gets a back-reference so it knows which player it is choosing for.
     */
    public CardGameAIPlayer(CardGameAIEngine<?> aiEngine) {
        this();

        this.aiEngine = aiEngine;
        aiEngine.setPlayer(this);
    }

    public CardGameAIPlayer() {
        super();

        this.setAi(true);
    }

    public static List<String> aiNames() {
        return Arrays.asList("Watson", "Shark", "Queenpin", "Scott", "Maria", "Deuce");
    }

    // Generate an AI name for the given player that doesn't collide with any other player's name.
    // If no available name can be generated, we use the player's position.
    //
    public static String generateAiName(Player aiPlayer, List<Player> allPlayers) {
        String aiName = null;

        List<String> possibleNamees = new ArrayList<>(aiNames());

        // Each candidate is removed once tried, so the loop ends after at most six attempts.
        while (aiName == null && possibleNamees.size() > 0) {
            // Random AI name
            int random = RandomUtil.randomInt() % possibleNamees.size();
            String possibleName = possibleNamees.get(random);
            possibleNamees.remove(random);

            String possibleMultiplayerName = multiplayerAiNameWithBase(possibleName);

            // Verify that no other player already has this name or its multiplayer name.
            boolean foundCollision = false;
            for (Player otherPlayer : allPlayers) {
                // The player being named is skipped so it does not collide with its own current
                // name.
                if (otherPlayer.equals(aiPlayer)) {
                    continue;
                }

                // Players without a name never cause a collision.
                if (otherPlayer.getName() != null && (otherPlayer.getName().equals(possibleName) || otherPlayer.getName().equals(possibleMultiplayerName))) {
                    foundCollision = true;
                    break;
                }
            }

            if (foundCollision) {
                continue;
            }

            aiName = possibleName;
        }

        // Falls back to the position name when every candidate is taken.
        if (aiName == null) {
            aiName = aiPlayer.getPosition().name();
        }

        return aiName;
    }

    public static String multiplayerAiNameWithBase(String aiName) {
        return aiName;
    }

    //region Codable

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);

        aiEngine = (CardGameAIEngine) coder.decodeObject("aiEngine");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeObject("aiEngine", aiEngine);
    }

    //endregion

    @Override
    public void makePlayInGame(CardGame<?, ?> game, List<Action> actions) {
        // The play happens synchronously, so game.playAction runs before requestPlayInGame
        // returns.
        Action action = aiEngine.chooseBestActionInGame(game, actions);

        game.playAction(this, action);
    }

    public CardGameAIEngine<?> getAiEngine() {
        return aiEngine;
    }
}
