package com.ixdaria.dependencies;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * One injection request. The target is held weakly, so a registration never keeps its object
 * alive; getTarget returns null once the object is gone.
 */
public class DependencyRegistration {
    private WeakReference<Object> target;
    private Method setterMethod;
    private String propertyName;

    public Object getTarget() {
        return (target != null) ? target.get() : null;
    }

    public void setTarget(Object target) {
        this.target = new WeakReference<>(target);
    }

    public Method getSetterMethod() {
        return setterMethod;
    }

    public void setSetterMethod(Method setterMethod) {
        this.setterMethod = setterMethod;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
}
