package com.ixdaria.mobilestorm.animation;

/**
 * Maps the linear fraction of an animation's time (0..1) to the fraction of its value change.
 */
public interface Interpolator {
    float getInterpolatedValue(float percentComplete);
}
