/*
 * Notification name strings shared by the code that posts events and the code that observes them.
 * Each value equals its constant's name, except DebugButtonTappedNotification.
 */
package com.ixdaria.android.notification;

public class AndroidNotifications {
    public static final String ActivityDidStartNotification = "ActivityDidStartNotification";
    public static final String ActivityDidStopNotification = "ActivityDidStopNotification";
    public static final String ActivityDidPauseNotification = "ActivityDidPauseNotification";
    public static final String ActivityDidResumeNotification = "ActivityDidResumeNotification";
    public static final String ActivityIsBeingDestroyedNotification = "ActivityIsBeingDestroyedNotification";
    /**
     * These two values lack the "Notification" suffix, unlike the lifecycle names above them.
     */
    public static final String ActivityGotResult = "ActivityGotResult";
    public static final String ActivityGotPermissionsRequestResult = "ActivityGotPermissionsRequestResult";

    /**
     * GeoLocationService waits for this name before its one geolocation lookup.
     */
    public static final String AppConfigDidUpdateNotification = "AppConfigDidUpdateNotification";
    public static final String AppConfigDidFailToUpdateNotification = "AppConfigDidFailToUpdateNotification";

    public static final String AppWillEnterForegroundNotification = "AppWillEnterForegroundNotification";
    public static final String AppDidEnterBackgroundNotification = "AppDidEnterBackgroundNotification";

    /**
     * The posted string is "DebugButtonTapped", so any observer matching on the raw string must
     * use that value.
     */
    public static final String DebugButtonTappedNotification = "DebugButtonTapped";

    public static final String AppDidOpenURLNotification = "AppDidOpenURLNotification";
    /**
     * A key into a notification's user info, not a notification name itself.
     */
    public static final String AppDidOpenURLUserInfoKey = "AppDidOpenURLUserInfoKey";

    public static final String GameplayDidStart = "GameplayDidStart";
    public static final String GameplayDidPause = "GameplayDidPause";
}
