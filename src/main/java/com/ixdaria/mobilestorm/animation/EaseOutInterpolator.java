/*
 * Eases out by taking the fourth root of progress: 0.5 maps to about 0.84.
 */
package com.ixdaria.mobilestorm.animation;

public class EaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolatedValue(float percentComplete) {
        return (float)Math.pow(percentComplete, 0.25f);
    }
}
