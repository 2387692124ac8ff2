package com.ixdaria.cardgame.ui.reveal;

import android.view.View;

import com.ixdaria.callbacks.Finishable;

/**
 * Delegate for a 'view' that manages displaying a reveal message.
 */
public interface RevealDisplayDelegate
{
    /** Launches a reveal message display */
    Finishable showMessage(String message, View rootRevealView, RevealOptions options, RevealMessageCallback callback);
}
