/*
 * Built once per post by the notification center and handed to each matching observer; the fields
 * are final, and the user data map is kept as passed in, not copied.
 */
package com.ixdaria.notification;

import java.util.Map;

/**
 * A posted event: its name, its sender (the object) and optional user data.
 */
public class Notification {
    private final String name;
    private final Object object;
    private final Map<String, Object> userData;

    public Notification(String name, Object object, Map<String, Object> userData) {
        this.name = name;
        this.object = object;
        this.userData = userData;
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        return object;
    }

    /**
     * May be null.
     */
    public Map<String, Object> getUserData() {
        return userData;
    }

    /**
     * A null user data map, a missing key and a key mapped to null all give null, so the three
     * cases look the same here.
     */
    public Object getUserInfoKey(String key) {
        return (userData != null) ? userData.get(key) : null;
    }

    @Override
    public String toString() {
        return String.format("Notification(name=%s)", name);
    }
}
