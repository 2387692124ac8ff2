package com.ixdaria.android.ads;

/**
 * Hears a fullscreen ad come on screen and go away.
 */
public interface FullscreenAdDelegate {

    void fullscreenAdWillShow();

    void fullscreenAdWasDismissed();
}
