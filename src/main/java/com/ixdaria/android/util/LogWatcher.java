/*
 * Observes four lifecycle notifications, logs each at debug level and appends a line with a UTC
 * timestamp to the debug data, so the helper holds a history of foreground, background, resume and
 * pause changes.
 */
package com.ixdaria.android.util;

import android.app.Activity;

import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.notification.AndroidNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs app and activity lifecycle changes and keeps the most recent ones in DebugDataHelper
 * (group "LogWatcher", key "Events"), so a support email shows what the user did just before.
 * "NotificationCenter" and "DebugDataHelper" must be registered first.
 */
public class LogWatcher {
    private static final Logger logger = LoggerFactory.getLogger(LogWatcher.class.getSimpleName());

    private static final String DebugDataGroup = "LogWatcher";
    private static final String DebugDataKey = "Events";
    /**
     * Passed as the limit to every append call.
     */
    private static final int EventsKept = 30;

    private NotificationCenter notificationCenter;
    private DebugDataHelper debugDataHelper;

    public LogWatcher() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, DebugDataHelper.class);

        // notificationCenter is dereferenced here, so requestInjection must already have set it;
        // all four notifications reach the same method, named by string, so renaming
        // lifecycleEvent needs these strings changed too.
        notificationCenter.addObserver(this, "lifecycleEvent", AndroidNotifications.AppWillEnterForegroundNotification);
        notificationCenter.addObserver(this, "lifecycleEvent", AndroidNotifications.AppDidEnterBackgroundNotification);
        notificationCenter.addObserver(this, "lifecycleEvent", AndroidNotifications.ActivityDidResumeNotification);
        notificationCenter.addObserver(this, "lifecycleEvent", AndroidNotifications.ActivityDidPauseNotification);
    }

    public void lifecycleEvent(Notification notification) {
        String event = notification.getName();
        // Only an Activity sender adds its class name, e.g. "<notification name> MainActivity";
        // any other sender leaves the bare notification name.
        if (notification.getObject() instanceof Activity) {
            event += " " + notification.getObject().getClass().getSimpleName();
        }

        logger.debug("{}", event);

        // Without a helper, events are still logged but not recorded.
        if (debugDataHelper != null) {
            // A new formatter is built on each call, because SimpleDateFormat is not thread-safe
            // and one shared instance would be unsafe across threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // Forcing UTC makes the literal 'Z' in the pattern true; without it, local time would
            // carry a wrong Z.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            debugDataHelper.append(DebugDataGroup, DebugDataKey, dateFormat.format(new Date()) + " " + event, EventsKept);
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setDebugDataHelper(DebugDataHelper debugDataHelper) {
        this.debugDataHelper = debugDataHelper;
    }
}
