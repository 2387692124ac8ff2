/*
 * Setter through which an object is given the NotificationCenter it uses.
 */
package com.ixdaria.notification;

public interface NotificationCenterAware {
    void setNotificationCenter(NotificationCenter notificationCenter);
}
