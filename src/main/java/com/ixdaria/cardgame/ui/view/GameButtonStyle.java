package com.ixdaria.cardgame.ui.view;

/**
 * A GameButton's colors; the names are those the layouts use.
 */
public enum GameButtonStyle {
    Black,
    Blue,
    White
}
