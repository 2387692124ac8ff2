package com.ixdaria.multiplayer;

/**
 * The dialogs that MultiplayerUiDelegate.displayDialog shows.
 */
public enum MultiplayerDialogType {
    Login,
    OutOfTokens,
    GDPRConsent
}
