package com.ixdaria.mobilestorm.util;

/**
 * An immutable float triple (a point, or an RGB colour). The fields are public because
 * ObjectSpaceMapper reads them directly.
 */
public class Float3 {
    public final float x;
    public final float y;
    public final float z;

    public Float3() {
        this(0f, 0f, 0f);
    }

    public Float3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "Float3(" + x + "," + y + "," + z + ")";
    }
}
