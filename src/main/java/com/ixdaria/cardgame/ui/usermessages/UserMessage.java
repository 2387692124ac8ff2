/*
 * Mutable holder for a message's text, display style and bubble pointer side; the controller fills
 * these fields after calling the empty constructor.
 */
package com.ixdaria.cardgame.ui.usermessages;

import com.ixdaria.android.view.ChatBubbleLayout;

public class UserMessage {

    public CharSequence text;
    public UserMessageStyle style;
    public ChatBubbleLayout.PointerPosition chatBubblePointerPosition;

    public UserMessage(CharSequence text, UserMessageStyle style) {
        this.text = text;
        this.style = style;
    }

    public UserMessage() {
        // default constructor
    }
}
