/*
 * Priority levels for gameplay UI elements, each with an int where a larger number means a higher
 * priority; GameActionMessage and ChatMessage share 10000.
 */
package com.ixdaria.cardgame.ui;

public enum GameplayViewPriority
{
    UserAlert(11000),

    GameActionMessage(10000),

    ChatMessage(10000),

    GameScores(9000),

    AdTray(8000),

    ChatButton(7000),

    ChatUI(6000),

    MultiplayerGameOptions(5000),

    // Lowest priority
    GameplayDialog(4000);

    private final int value;

    GameplayViewPriority(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
