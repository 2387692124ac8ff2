/*
 * Callback for observers added without a method name, called per matching post.
 */
package com.ixdaria.notification;

public interface NotificationObserver {
    void notificationPosted(Notification notification);
}
