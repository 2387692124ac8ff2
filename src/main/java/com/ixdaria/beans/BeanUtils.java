/*
 * Builds a setter name from a property name and finds the matching public method by reflection.
 * Invokes methods while rethrowing reflection's checked exceptions as unchecked RuntimeException.
 */
package com.ixdaria.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * The public one-argument method "set" + Property of the object's class, e.g. setNotificationCenter
     * for "notificationCenter". Throws IllegalArgumentException when there is none.
     */
    public static Method getSetterMethod(Object object, String propertyName) {
        // An empty propertyName makes charAt(0) throw StringIndexOutOfBoundsException before any
        // lookup.
        String setterName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);

        for (Method method : object.getClass().getMethods()) {
            // getMethods returns no particular order, so with overloaded one-argument setters the
            // one returned is not fixed.
            if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                return method;
            }
        }

        throw new IllegalArgumentException("No setter " + setterName + " on " + object.getClass().getName());
    }

    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Wraps the invoked method's own exception rather than the reflection wrapper, so
            // callers see the real failure as the cause.
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
