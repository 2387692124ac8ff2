package com.ixdaria.mobilestorm.animation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Animates a float property of an object through its public accessors: property "xPos" uses
 * setxPos/getxPos or setXPos/getXPos (the letter after set/get may be either case). A given start
 * value is set when the animation really starts; without one, the value at that moment is used.
 * The exact end value is set at the end.
 */
public class PropertyAnimation extends Animation {
    private final Object target;
    private final String propertyName;
    private final Method setter;
    private final Method getter;
    private final boolean hasStartValue;
    private final float endValue;
    private float startValue;
    private Interpolator interpolator;

    public PropertyAnimation(Object target, String propertyName, float endValue, float length) {
        this(target, propertyName, 0.0f, false, endValue, length);
    }

    public PropertyAnimation(Object target, String propertyName, float startValue, float endValue, float length) {
        this(target, propertyName, startValue, true, endValue, length);
    }

    private PropertyAnimation(Object target, String propertyName, float startValue, boolean hasStartValue, float endValue, float length) {
        super(length);

        this.target = target;
        this.propertyName = propertyName;
        this.startValue = startValue;
        this.hasStartValue = hasStartValue;
        this.endValue = endValue;
        this.setter = findAccessor(target, "set" + propertyName, 1);
        this.getter = hasStartValue ? null : findAccessor(target, "get" + propertyName, 0);
    }

    /**
     * Null means linear.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    protected void onStart() {
        if (this.hasStartValue) {
            invoke(this.setter, this.startValue);
        } else {
            this.startValue = (Float) invoke(this.getter);
        }
    }

    @Override
    protected void apply(float fractionComplete) {
        if (fractionComplete >= 1.0f) {
            invoke(this.setter, this.endValue);
            return;
        }

        float fraction = (this.interpolator == null) ? fractionComplete : this.interpolator.getInterpolatedValue(fractionComplete);
        invoke(this.setter, this.startValue + (this.endValue - this.startValue) * fraction);
    }

    private Object invoke(Method method, Object... arguments) {
        try {
            return method.invoke(this.target, arguments);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Animating " + this, e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Animating " + this, e);
        }
    }

    /**
     * The exact name is preferred; otherwise the name ignoring case. Setters take one float,
     * getters return a float.
     */
    private static Method findAccessor(Object target, String name, int parameterCount) {
        Method match = null;

        for (Method method : target.getClass().getMethods()) {
            boolean floatSignature = (parameterCount == 1)
                    ? (method.getParameterCount() == 1 && method.getParameterTypes()[0] == float.class)
                    : (method.getParameterCount() == 0 && method.getReturnType() == float.class);

            if (floatSignature && method.getName().equalsIgnoreCase(name)) {
                if (method.getName().equals(name)) {
                    return method;
                }

                match = method;
            }
        }

        if (match == null) {
            throw new IllegalArgumentException("No float accessor " + name + " on " + target.getClass().getName());
        }

        return match;
    }

    @Override
    public String toString() {
        return String.format("PropertyAnimation(%s.%s -> %f over %fs)", this.target, this.propertyName, this.endValue, getLength());
    }
}
