/*
 * Lets callers ask whether nav buttons sit below the ad tray, and hide chat.
 */
package com.ixdaria.multiplayer.ui;

public interface ChatActivity {

    boolean areNavButtonsBelowAdTray();

    void hideChat();
}
