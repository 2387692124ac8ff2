/*
 * Marks the player at the message's position as AI-controlled, renames them from "name", and posts
 * MultiplayerGamePlayersUpdatedNotification. Nothing happens without a current game or a player at
 * that position.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.cardgame.Player;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage;

public class PlayerSwitchedToAiMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {

        if (this.multiplayerState.getGame() == null) {
            return;
        }

        PlayerPosition position = messageUtils.getPlayerPositionFromMessage(message);
        String name = message.getParameterJson().getString("name");

        Player player = this.multiplayerState.getGame().playerWithPosition(position);

        if (player != null) {
            player.setAi(true);
            player.setName(name);

            notificationCenter.postNotification("MultiplayerGamePlayersUpdatedNotification", null);
        }
    }
}
