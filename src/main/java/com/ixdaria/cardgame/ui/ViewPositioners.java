package com.ixdaria.cardgame.ui;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.SafeArea;

public class ViewPositioners {

    /**
     * This is the center of the safe area, not of the whole window.
     */
    public static ViewPositioner centerScreenPositioner() {
        return normalizedScreenPositioner(.5f, .5f);
    }

    /**
     * The fractions are taken of the safe area. For example, left 0, width 1000 and wPercent .25
     * give x = 250. Values outside 0..1 put the point outside the safe area.
     */
    public static ViewPositioner normalizedScreenPositioner(final float wPercent, final float hPercent) {
        return new ViewPositioner() {
            public ViewPosition getViewPosition(final AppWindow appWindow, final SafeArea safeArea, final Size size) {
                final Rect safeAreaRect = safeArea.createInsetRectPx(appWindow.getWidthPx(), appWindow.getHeightPx());

                // Position the view accordingly (the view will be centered on this point since the normalized view point
                // is centered horizontally and vertically)
                return new ViewPosition(new PointF(safeAreaRect.left + safeAreaRect.width() * wPercent, safeAreaRect.top + safeAreaRect.height() * hPercent), new PointF(.5f, .5f));
            }
        };
    }
}
