/*
 * Contract for showing one chat message, returning a Finishable, and playing the chat sound.
 */
package com.ixdaria.multiplayer.ui;

import com.ixdaria.callbacks.Finishable;
import com.ixdaria.multiplayer.ChatMessage;

public interface MultiplayerChatMessageDisplayDelegate {
	Finishable showChatMessage(ChatMessage chatMessage);
	void playChatMessageSound();
}
