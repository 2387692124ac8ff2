package com.ixdaria.cardgame.ui.view;

/**
 * A GameButton's size; the names are those the layouts and the game_button_size string use.
 */
public enum GameButtonSize {
    Small,
    Medium,
    Large
}
