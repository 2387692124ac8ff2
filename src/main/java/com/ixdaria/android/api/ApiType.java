package com.ixdaria.android.api;

/**
 * The game's own APIs that ApiClient signs requests for.
 */
public enum ApiType {
    Multiplayer,
    Support
}
