/*
 * A mutable holder for four corner points that are set one at a time, so each corner of a new Quad
 * is null until its setter runs.
 */
package com.ixdaria.mobilestorm.util;

/**
 * Four corner points, e.g. the screen corners mapped onto the UI plane.
 */
public class Quad {
    /**
     * Corners are stored as given, with no check that they form a rectangle or keep any order.
     */
    private Float2 topLeft;
    private Float2 topRight;
    private Float2 bottomLeft;
    private Float2 bottomRight;

    public Float2 getTopLeft() {
        return topLeft;
    }

    public void setTopLeft(Float2 topLeft) {
        this.topLeft = topLeft;
    }

    public Float2 getTopRight() {
        return topRight;
    }

    public void setTopRight(Float2 topRight) {
        this.topRight = topRight;
    }

    public Float2 getBottomLeft() {
        return bottomLeft;
    }

    public void setBottomLeft(Float2 bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    public Float2 getBottomRight() {
        return bottomRight;
    }

    public void setBottomRight(Float2 bottomRight) {
        this.bottomRight = bottomRight;
    }
}
