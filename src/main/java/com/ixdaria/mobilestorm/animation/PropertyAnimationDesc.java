package com.ixdaria.mobilestorm.animation;

/**
 * Describes a property animation for Scene.submitAnimation. A scheduled start time of 0 or less
 * means start now; otherwise it is the delay in seconds.
 */
public abstract class PropertyAnimationDesc {
    private final Object target;
    private final String propertyName;
    private final float length;
    private final float scheduledStartTime;
    private Interpolator interpolator;

    protected PropertyAnimationDesc(Object target, String propertyName, float length, float scheduledStartTime) {
        this.target = target;
        this.propertyName = propertyName;
        this.length = length;
        this.scheduledStartTime = scheduledStartTime;
    }

    public Object getTarget() {
        return target;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public float getLength() {
        return length;
    }

    public float getScheduledStartTime() {
        return scheduledStartTime;
    }

    /**
     * Null (the default) means linear.
     */
    public Interpolator getInterpolator() {
        return interpolator;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
