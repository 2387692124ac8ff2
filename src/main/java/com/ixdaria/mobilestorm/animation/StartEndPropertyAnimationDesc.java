package com.ixdaria.mobilestorm.animation;

/**
 * Animates a property from the start value (set when the animation starts) to the end value.
 */
public class StartEndPropertyAnimationDesc extends PropertyAnimationDesc {
    private final float startValue;
    private final float endValue;

    public StartEndPropertyAnimationDesc(Object target, String propertyName, float startValue, float endValue, float length, float scheduledStartTime) {
        super(target, propertyName, length, scheduledStartTime);

        this.startValue = startValue;
        this.endValue = endValue;
    }

    public float getStartValue() {
        return startValue;
    }

    public float getEndValue() {
        return endValue;
    }
}
