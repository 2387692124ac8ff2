package com.ixdaria.android.view;

import android.app.Activity;

import com.ixdaria.android.notification.AndroidNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps "CurrentActivity" registered with the DependencyInjector: the resumed AstarActivity or
 * AstarPreferenceActivity, or null while none is resumed. Objects that request "CurrentActivity"
 * get their setter called on every change, null included. "NotificationCenter" must be
 * registered first.
 */
public class AstarActivityMonitor {
    private static final Logger logger = LoggerFactory.getLogger(AstarActivityMonitor.class.getSimpleName());

    public static final String CurrentActivityId = "CurrentActivity";

    private NotificationCenter notificationCenter;
    private Activity currentActivity;

    public AstarActivityMonitor() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        notificationCenter.addObserver(this, "activityDidResume", AndroidNotifications.ActivityDidResumeNotification);
        notificationCenter.addObserver(this, "activityDidPause", AndroidNotifications.ActivityDidPauseNotification);
        notificationCenter.addObserver(this, "activityDidPause", AndroidNotifications.ActivityIsBeingDestroyedNotification);

        DependencyInjector.registerObject(this);
    }

    public void activityDidResume(Notification notification) {
        if (notification.getObject() instanceof Activity) {
            setCurrent((Activity)notification.getObject());
        }
    }

    /**
     * Only the current activity clears it: when A finishes after starting B, A's destroy comes
     * after B's resume and must not clear B.
     */
    public void activityDidPause(Notification notification) {
        if (notification.getObject() != null && notification.getObject() == currentActivity) {
            setCurrent(null);
        }
    }

    private void setCurrent(Activity activity) {
        if (activity == currentActivity) {
            return;
        }

        currentActivity = activity;

        logger.debug("Current activity: {}", (activity != null) ? activity.getClass().getSimpleName() : null);

        DependencyInjector.registerObject(activity, CurrentActivityId);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
