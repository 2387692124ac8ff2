package com.ixdaria.cardgame.ui.reveal.particles;

import android.graphics.PointF;

/**
 * Implemented by reveal effects that accept the start point of the reveal's text
 * via {@link #setTextStartPoint(PointF)}.
 */
public interface RevealTextAnchoring {
    /**
     * Takes the start point of the reveal's text, in local coordinates.
     */
    void setTextStartPoint(PointF localPoint);
}
