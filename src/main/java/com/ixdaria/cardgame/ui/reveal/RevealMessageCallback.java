package com.ixdaria.cardgame.ui.reveal;

import androidx.fragment.app.Fragment;

/**
 * Used to track when a RevealMessage is presented or finished.
 */
public interface RevealMessageCallback
{
    /**
     * Called when the reveal message begins to be presented. This is not called if you
     * are trying to display a message while another message is showing (the second one
     * won't be shown until the first is finished, and then this will be called).
     */
    void onPresented(Fragment fragment);

    /** Called when the reveal message is fully hidden/removed. */
    void onFinished(Fragment fragment);
}
