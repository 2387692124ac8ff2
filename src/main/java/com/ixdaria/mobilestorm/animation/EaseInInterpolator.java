/*
 * Eases in by raising progress to the fourth power: 0.5 maps to 0.0625.
 */
package com.ixdaria.mobilestorm.animation;

public class EaseInInterpolator implements Interpolator {
    @Override
    public float getInterpolatedValue(float percentComplete) {
        return (float)Math.pow(percentComplete, 4.0f);
    }
}
