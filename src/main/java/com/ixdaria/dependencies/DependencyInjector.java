/*
 * Process-wide registry mapping global id strings to objects, together with the setter injections
 * waiting on each id. registerObject stores an object and pushes it into every registration for
 * that id. requestInjection records a setter, found by BeanUtils from a property name, and injects
 * at once if the id is already present. Because of this, registration and request can happen in
 * either order, and re-registering an id re-runs every setter for it. All public methods are
 * synchronized on the class.
 */
package com.ixdaria.dependencies;

import com.ixdaria.beans.BeanUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DependencyInjector {

    /**
     * One object per id; registering the same id again replaces the earlier object.
     */
    private static Map<String, Object> registeredObjects = new HashMap<String, Object>();

    /**
     * Registrations only accumulate; a target that requests the same id twice gets its setter
     * called twice.
     */
    private static Map<String, List<DependencyRegistration>> observersByGlobalId = new HashMap<String, List<DependencyRegistration>>();

    private DependencyInjector() {

    }

    public static synchronized <T> T getObjectWithGlobalId(String globalId) {
        // The cast is unchecked, so a type mismatch surfaces as a ClassCastException where the
        // caller assigns the result.
        return (T) registeredObjects.get(globalId);
    }

    public static synchronized <T> T getObjectWithClass(Class<?> clazz) {
        // Matches only objects registered under exactly that simple name.
        return (T) registeredObjects.get(clazz.getSimpleName());
    }

    public static synchronized void registerObject(Object object) {
        // Uses the runtime class, so a subclass instance is found under the subclass's simple
        // name, not its superclass's.
        registerObject(object, object.getClass());
    }

    public static synchronized void registerObject(Object object, Class<?> clazz) {
        registerObject(object, clazz.getSimpleName());
    }

    public static synchronized void registerObject(Object object, String globalId) {
        registeredObjects.put(globalId, object);

        List<DependencyRegistration> registrations = observersByGlobalId.get(globalId);
        if (registrations != null) {
            tryToInjectObjectIntoObservers(object, registrations);
        }
    }

    public static synchronized void registerObjectInList(Object object, String globalId) {
        // The list itself is the object registered under the id.
        List list = getObjectWithGlobalId(globalId);

        if (list == null) {
            list = new ArrayList<>();
        }

        // Duplicates are skipped, judged by equals.
        if (!list.contains(object)) {
            list.add(object);
        }

        // Re-registering the same list instance re-runs every setter for the id, so observers hear
        // about each addition, including the first one.
        registerObject(list, globalId);
    }

    public static synchronized void removeObjectFromList(Object object, String globalId) {
        List list = getObjectWithGlobalId(globalId);

        if (list == null) {
            return;
        }

        // Only a removal that happened re-notifies observers; an emptied list stays registered.
        if (list.contains(object)) {
            list.remove(object);
            registerObject(list, globalId);
        }
    }

    public static synchronized void requestInjection(Object targetObject, Class<?> clazz) {
        String className = clazz.getSimpleName();
        // For example NotificationCenter becomes "notificationCenter", whose setter is
        // setNotificationCenter.
        String camelCaseClassName = String.format("%s%s", Character.toLowerCase(className.charAt(0)), className.substring(1));

        requestInjection(targetObject, className, camelCaseClassName);
    }

    public static synchronized void requestInjection(Object object, String globalId, String propertyName) {
        try {
            Method setterMethod = BeanUtils.getSetterMethod(object, propertyName);
            setterMethod.setAccessible(true);

            DependencyRegistration registration = new DependencyRegistration();
            registration.setTarget(object);
            registration.setSetterMethod(setterMethod);
            registration.setPropertyName(propertyName);

            if (!observersByGlobalId.containsKey(globalId)) {
                observersByGlobalId.put(globalId, new ArrayList<>());
            }

            List<DependencyRegistration> registrations = observersByGlobalId.get(globalId);
            removeNulledObservers(registrations);

            registrations.add(registration);

            // containsKey rather than a null check, so a null registered by id is still injected.
            if (registeredObjects.containsKey(globalId)) {
                tryToInjectObjectWithRegistration(registeredObjects.get(globalId), registration);
            }
        } catch (Throwable t) {
            // Any failure, including a missing setter or an exception inside it, is rethrown
            // unchecked.
            throw new RuntimeException(t);
        }
    }

    public static synchronized void reset() {
        // Objects already injected into targets keep their references.
        registeredObjects.clear();
        observersByGlobalId.clear();
    }

    private static void tryToInjectObjectIntoObservers(Object object, List<DependencyRegistration> registrations) {
        removeNulledObservers(registrations);

        // Iterates a copy because a setter may call requestInjection for the same id on this
        // thread, since the lock is re-entrant, which would add to the list during iteration.
        for (DependencyRegistration registration : new ArrayList<>(registrations)) {
            tryToInjectObjectWithRegistration(object, registration);
        }
    }

    private static void removeNulledObservers(List<DependencyRegistration> registrations) {
        // Clean up any registrations that are associated with null objects
        for (Iterator<DependencyRegistration> i = registrations.iterator(); i.hasNext();) {
            DependencyRegistration existingRegistration = i.next();

            if (existingRegistration.getTarget() == null) {
                i.remove();
            }
        }
    }

    private static void tryToInjectObjectWithRegistration(Object object, DependencyRegistration registration) {
        Object observer = registration.getTarget();

        if (observer != null) {
            BeanUtils.invokeMethod(registration.getSetterMethod(), observer, object);
        }
    }
}
