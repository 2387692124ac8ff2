/*
 * Sizes the deal circle for the window's orientation, dividing the given size by the 1.4 aspect
 * ratio along the shorter axis.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.android.AppWindow;

public class CardGameUIUtils {
    public static final float DealCircleDefaultSize = 7.4f;
    public static final float DealCircleAspectRatio = 1.4f;
    public static final float DealCircleSmallSize = 6.0f;

    public static float dealCircleWidth(AppWindow window) {
        return dealCircleWidth(window, DealCircleDefaultSize);
    }

    public static float dealCircleHeight(AppWindow window) {
        return dealCircleHeight(window, DealCircleDefaultSize);
    }

    public static float dealCircleWidth(AppWindow window, float defaultSize) {
        if (window.isLandscape()) {
            return defaultSize;
        }

        // With the default 7.4, a landscape window gets width 7.4, while a portrait window gets
        // height 7.4 and width 7.4/1.4 ≈ 5.29.
        return defaultSize/DealCircleAspectRatio;
    }

    public static float dealCircleHeight(AppWindow window, float defaultSize) {
        if (window.isPortrait()) {
            return defaultSize;
        }

        return defaultSize/DealCircleAspectRatio;
    }
}
