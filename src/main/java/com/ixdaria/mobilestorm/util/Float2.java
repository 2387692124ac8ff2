package com.ixdaria.mobilestorm.util;

/**
 * An immutable pair of floats, e.g. a point on the UI plane or on the screen.
 */
public class Float2 {
    private final float x;
    private final float y;

    public Float2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Float2(" + x + "," + y + ")";
    }
}
