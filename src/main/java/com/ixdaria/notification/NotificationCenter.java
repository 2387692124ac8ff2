package com.ixdaria.notification;

import java.util.Map;

/**
 * Observers are either a NotificationObserver or any object with a public method
 * {@code void methodName(Notification)}. A null name or sender matches every notification.
 */
public interface NotificationCenter {
    void addObserver(Object observer, String methodName, String notificationName);

    void addObserver(Object observer, String methodName, String notificationName, Object sender);

    void addObserver(NotificationObserver observer, String notificationName);

    void postNotification(String notificationName, Map<String, Object> userData);

    void postNotification(String notificationName, Object sender, Map<String, Object> userData);

    void removeObserver(Object observer);

    void removeObserver(Object observer, String notificationName);

    void removeObserver(Object observer, String notificationName, Object sender);
}
