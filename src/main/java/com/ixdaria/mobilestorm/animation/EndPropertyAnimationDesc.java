package com.ixdaria.mobilestorm.animation;

/**
 * Animates a property from its value at the start to the end value.
 */
public class EndPropertyAnimationDesc extends PropertyAnimationDesc {
    private final float endValue;

    public EndPropertyAnimationDesc(Object target, String propertyName, float endValue, float length, float scheduledStartTime) {
        super(target, propertyName, length, scheduledStartTime);

        this.endValue = endValue;
    }

    public float getEndValue() {
        return endValue;
    }
}
