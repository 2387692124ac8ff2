package com.ixdaria.multiplayer;

import android.graphics.drawable.Drawable;

import com.ixdaria.cardgame.RelativePlayerPosition;

/**
 * One chat line: who sent it (name and id; AI seats' ids are "AI" + seat), the text, and where the
 * sender sits relative to this player.
 */
public class ChatMessage {
    private final String sender;
    private final String message;
    private final String senderId;
    private final RelativePlayerPosition relativePlayerPosition;
    private Drawable senderUserImage;

    public ChatMessage(String sender, String message, String senderId, RelativePlayerPosition relativePlayerPosition) {
        this.sender = sender;
        this.message = message;
        this.senderId = senderId;
        this.relativePlayerPosition = relativePlayerPosition;
    }

    public boolean isAIChatMessage() {
        return senderId != null && senderId.startsWith("AI");
    }

    /**
     * The line as ChatController keeps it in its recent messages: sender id, name, seat and text.
     */
    public String toDebugString() {
        return String.format("[%s] %s (%s): %s", senderId, sender, relativePlayerPosition, message);
    }

    public String getMessage() {
        return message;
    }

    public String getSenderId() {
        return senderId;
    }

    public RelativePlayerPosition getRelativePlayerPosition() {
        return relativePlayerPosition;
    }

    public Drawable getSenderUserImage() {
        return senderUserImage;
    }

    public void setSenderUserImage(Drawable senderUserImage) {
        this.senderUserImage = senderUserImage;
    }

    /**
     * The line as the chat list and notifications show it, e.g. "Maria: Nice hand!".
     */
    @Override
    public String toString() {
        return sender + ": " + message;
    }
}
