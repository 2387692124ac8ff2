package com.ixdaria.cardgame.ui.view;

import com.ixdaria.cardgame.CardGame;

/**
 * Told when a gameplay dialog is closed by its own action.
 */
public interface GameplayDialogDelegate<CardGameType extends CardGame<?, ?>> {
    void onGameplayDialogClosed(GameplayDialog<CardGameType> dialog);
}
