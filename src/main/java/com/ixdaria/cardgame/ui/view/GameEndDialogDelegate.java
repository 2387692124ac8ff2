package com.ixdaria.cardgame.ui.view;

/**
 * Told which way the player leaves the game end dialog.
 */
public interface GameEndDialogDelegate {
    /**
     * "Main Menu" / stop playing. abandoned is true when the multiplayer countdown ran out
     * rather than the player choosing.
     */
    void gameEndDialogDidSelectStopPlaying(GameEndDialog dialog, boolean abandoned);

    void gameEndDialogDidSelectPlayAgain(GameEndDialog dialog);
}
