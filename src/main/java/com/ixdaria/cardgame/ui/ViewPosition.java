/*
 * Describes where a view sits as a pixel point on screen plus the normalized point of the view
 * that lands on that pixel. The static helpers ask a ViewPositioner for that pair and turn it into
 * the view's center and top-left corner for a given view size.
 */
package com.ixdaria.cardgame.ui;

import android.graphics.PointF;
import android.util.Size;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.SafeArea;

public class ViewPosition {

    // The x/y coordinate to position the view
    private PointF screenPositionPx;

    // The normalized x/y coordinate to position relative to the view
    private PointF normalizedViewPoint;

    public ViewPosition(final PointF screenPositionPx, final PointF normalizedViewPoint) {
        this.screenPositionPx = screenPositionPx;
        this.normalizedViewPoint = normalizedViewPoint;
    }

    /**
     * Anchors the view's top-left corner at the screen origin.
     */
    public ViewPosition() {
        this.screenPositionPx = new PointF(0, 0);
        this.normalizedViewPoint = new PointF(0, 0);
    }

    /**
     * The copy gets a new screen point but shares this instance's normalizedViewPoint object.
     */
    public ViewPosition createOffsetCopy(final float xOffset, final float yOffset) {
        return new ViewPosition(new PointF(screenPositionPx.x + xOffset, screenPositionPx.y + yOffset), normalizedViewPoint);
    }

    public static PointF getCenterPoint(final AppWindow appWindow, final SafeArea safeArea, final Size size, final ViewPositioner viewPositioner) {
        final ViewPosition viewPosition = viewPositioner.getViewPosition(appWindow, safeArea, size);
        final PointF screenPositionPx = viewPosition.getScreenPositionPx();
        final PointF normalizedViewPoint = viewPosition.getNormalizedViewPoint();

        // Shifts the anchor by the view size times the normalized point's distance from .5; e.g. a
        // 200x100 view anchored at (300, 400) with normalized point (0, 0) gets center (400, 450).
        return new PointF(screenPositionPx.x - size.getWidth() * (normalizedViewPoint.x - .5f),
                screenPositionPx.y - size.getHeight() * (normalizedViewPoint.y - .5f));
    }

    public static PointF getViewTopLeftCorner(final AppWindow appWindow, final SafeArea safeArea, final Size size, final ViewPositioner viewPositioner) {
        safeArea.createInsetRectPx(appWindow.getWidthPx(), appWindow.getHeightPx());
        final PointF centerPoint = ViewPosition.getCenterPoint(appWindow, safeArea, size, viewPositioner);

        // Steps half the size back from the center; the example above gives (300, 400), the anchor
        // itself.
        return new PointF(centerPoint.x - size.getWidth() / 2.0f, centerPoint.y - size.getHeight() / 2.0f);
    }

    public PointF getScreenPositionPx() {
        return screenPositionPx;
    }

    public void setScreenPositionPx(PointF screenPositionPx) {
        this.screenPositionPx = screenPositionPx;
    }

    public PointF getNormalizedViewPoint() {
        return normalizedViewPoint;
    }

    public void setNormalizedViewPoint(PointF normalizedViewPoint) {
        this.normalizedViewPoint = normalizedViewPoint;
    }
}
