/*
 * Supplies the Euchre pieces that the shared lifecycle manager builds a game from: the game class,
 * a new AI engine, the human player type, the action validator and the JSON unarchiver.
 * getCardGame reads stored preferences into new game options each time it creates a game, so
 * changed settings apply to the next game created.
 */
package com.ixdaria.euchre.cardgame.ui;

import com.ixdaria.cardgame.ActionValidator;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreAIEngine;
import com.ixdaria.cardgame.euchre.EuchreActionValidator;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreGameOptions;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.euchre.json.EuchreJsonUnarchiver;
import com.ixdaria.json.JsonUnarchiver;

import java.util.List;

public class EuchreGameLifecycleManager extends CardGameLifecycleManager<EuchreGame> {
    @Override
    protected EuchreGame getCardGame(List<Player> players) {
        EuchreGameOptions gameOptions = new EuchreGameOptions();
        // The stored speed is divided by 100, so a stored 75 becomes 0.75f. The float literal
        // keeps the division from truncating to an integer.
        gameOptions.setGameSpeed(appKeyValueStore.getInt("ASGameSpeedKey")/100.0f);
        gameOptions.setCanadianLoner(appKeyValueStore.getBoolean(EuchreGameKeys.ASCanadianKey));
        gameOptions.setStickTheDealer(appKeyValueStore.getBoolean(EuchreGameKeys.ASStickTheDealerKey));
        // The stored difficulty is used as an index into AiLevel.values(), so a value outside that
        // range throws ArrayIndexOutOfBoundsException.
        gameOptions.setAiLevel(AiLevel.values()[appKeyValueStore.getInt("ASDifficultyKey")]);
        return new EuchreGame(players, gameOptions);
    }

    @Override
    protected Class getCardGameClass() { return EuchreGame.class; }

    @Override
    protected CardGameAIEngine getAIEngine() { return new EuchreAIEngine(); }

    @Override
    protected CardGameUIHumanPlayer getUIHumanPlayer() { return new EuchreUIHumanPlayer(); }

    @Override
    protected ActionValidator<EuchreGame> createActionValidator() {
        return new EuchreActionValidator();
    }

    @Override
    public JsonUnarchiver getJsonUnarchiver() { return new EuchreJsonUnarchiver(); }
}
