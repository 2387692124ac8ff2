package com.ixdaria.cardgame.ui;

public class GameSpeedUtil {
    /**
     * 0.25 gives 1.5 and 0.75 gives 0.75. Both branches meet at 1.0 when the speed is 0.5.
     */
    public static float getSpeedModifier(float gameSpeed) {
        //From 0.0-0.5 the modifier scales from 2x to 1x. From 0.5-1.0 it scales from 1x to 0.5x
        if (gameSpeed <= 0.5f) {
            return (1.0f - gameSpeed) * 2.0f;
        } else {
            return (1.5f - gameSpeed);
        }
    }
}
