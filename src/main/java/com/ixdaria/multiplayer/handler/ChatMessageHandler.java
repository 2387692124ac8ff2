/*
 * Turns an incoming chat game message into a ChatMessage and hands it to the chat controller only
 * after the UI delegate has updated the sender's image. A message whose "uniqueId" is among the
 * last 50 ids already shown is dropped, so a repeated delivery appears once. The sender's seat is
 * found by matching "senderId" against the last player at each position, then converted to a
 * position relative to the local player.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChatMessageHandler extends MessageHandler {

    ChatController chatController;
    /**
     * Oldest-first list of shown message ids, capped at 50; messages without a uniqueId are never
     * recorded or filtered.
     */
    private List<String> recentShownMessageUniqueIds;

    public ChatMessageHandler() {
        DependencyInjector.requestInjection(this, "ChatController", "chatController");
        this.recentShownMessageUniqueIds = new ArrayList<>();
    }

    @Override
    public void handle(GameMessage message) {

        JsonObject parameters = message.getParameterJson();

        String uniqueId = parameters.optString("uniqueId", null);

        if (uniqueId != null) {

            if (this.recentShownMessageUniqueIds.contains(uniqueId)) {
                return;
            }

            this.recentShownMessageUniqueIds.add(uniqueId);

            // Adding the 51st id removes the oldest one, so the list never holds more than 50.
            if (this.recentShownMessageUniqueIds.size() > 50) {
                this.recentShownMessageUniqueIds.remove(0);
            }
        }

        String sender = message.getParameterJson().getString("sender");
        String messageText = message.getParameterJson().getString("message");

        String senderId = null;

        if (message.getParameterJson().has("senderId")) {
            senderId = message.getParameterJson().getString("senderId");
        }

        // Stays Top when the local position or senderId is unknown, or when no player's user id
        // matches.
        RelativePlayerPosition playerPosition = RelativePlayerPosition.Top;

        PlayerPosition selfPlayerPosition = multiplayerState.getSelfPlayerPosition();

        if ((selfPlayerPosition != null) && (senderId != null)) {

            // The loop does not stop at a match, so if several positions match, the last one in
            // PlayerPosition order wins.
            for (PlayerPosition position : PlayerPosition.values()) {

                PlayerInfo playerInfo = multiplayerState.getLastPlayerForPosition(position);

                if (playerInfo != null) {
                    if (Objects.equals(senderId, Integer.toString(playerInfo.getUserId()))) {
                        playerPosition = RelativePlayerPosition.positionRelativeToPosition(position, selfPlayerPosition);
                    }
                }
            }
        }

        final ChatMessage chatMessage = new ChatMessage(sender, messageText, senderId, playerPosition);

        // The controller is called only from the completion, so the message is shown once the
        // image update finishes.
        this.multiplayerUiDelegate.updateSenderUserImageForChatMessage(chatMessage, new CompletionHandler() {

            @Override
            public void onCompleted() {
                chatController.receivedMessage(chatMessage);
            }
        });
    }

    public void setChatController(final ChatController chatController) {
        this.chatController = chatController;
    }

    @Override
    public boolean handleMessagesInBackground() {
        return true;
    }
}
