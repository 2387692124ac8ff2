/*
 * Turns lifecycle start and stop callbacks into app-wide foreground and background notifications.
 * Each is posted through the injected NotificationCenter, with this observer as sender and no
 * payload.
 */
package com.ixdaria.android;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

public class AppForegroundNotificationsLifecycleObserver implements DefaultLifecycleObserver {
    private NotificationCenter notificationCenter;

    public AppForegroundNotificationsLifecycleObserver() {
        // The posted tasks dereference notificationCenter, so injection must have set it by the
        // time they run.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    /**
     * Goes through runOnMainLooperAfterDelay with a zero delay rather than calling
     * postNotification directly.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        // post all in main thread
        AndroidUtils.runOnMainLooperAfterDelay(() -> notificationCenter.postNotification("AppWillEnterForegroundNotification", AppForegroundNotificationsLifecycleObserver.this, null), 0);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // post all in main thread
        AndroidUtils.runOnMainLooperAfterDelay(() -> notificationCenter.postNotification("AppDidEnterBackgroundNotification", AppForegroundNotificationsLifecycleObserver.this, null), 0);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
