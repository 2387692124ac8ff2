package com.ixdaria.multiplayer.handler;

import com.ixdaria.cardgame.Action;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.TableInfo;

import java.util.List;

/**
 * Reads the parts that several messages share: a seat ("position"), a table ("table") and a
 * player's action ("action").
 */
public class MessageUtils {

    public MessageUtils() {
        DependencyInjector.registerObject(this, "MessageUtils");
    }

    public PlayerPosition getPlayerPositionFromMessage(GameMessage message) {
        return PlayerPosition.valueOf(message.getParameterJson().getString("position"));
    }

    public TableInfo getTableInfoFromMessage(GameMessage message) {
        return TableInfo.fromJson(message.getParameterJson().getJsonObject("table"));
    }

    /**
     * An action as sent: its class's simple name and its text, e.g. "PlayCardAction JS". Both
     * ends hold the same game, so the text is matched against the player's available actions.
     */
    public static String actionString(Action action) {
        return action.getClass().getSimpleName() + " " + action;
    }

    /**
     * The available action that was sent as the string, or null.
     */
    public static Action actionForString(String actionString, List<? extends Action> availableActions) {
        for (Action action : availableActions) {
            if (actionString(action).equals(actionString)) {
                return action;
            }
        }

        return null;
    }
}
