/*
 * Listens on the notification center for permission request results and logs, for each permission,
 * whether it was granted or denied, along with the request code. The constructor registers the
 * manager, requests the center and at once adds itself as an observer, so the injected center must
 * already be set by then. Nothing is stored, and each notification is handled on its own.
 */
package com.ixdaria.android;

import android.content.pm.PackageManager;

import com.ixdaria.android.notification.AndroidNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the results of runtime permission requests, which MainActivity re-posts as
 * "ActivityGotPermissionsRequestResult" (user info "requestCode", "permissions",
 * "grantResults"), and logs each answer. "NotificationCenter" must be registered first.
 */
public class PermissionsManager {
    private static final Logger logger = LoggerFactory.getLogger(PermissionsManager.class.getSimpleName());

    private NotificationCenter notificationCenter;

    public PermissionsManager() {
        DependencyInjector.registerObject(this);

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // The observer method is named by a string, and that string matches
        // permissionsRequestResult below.
        notificationCenter.addObserver(this, "permissionsRequestResult", AndroidNotifications.ActivityGotPermissionsRequestResult);
    }

    public void permissionsRequestResult(Notification notification) {
        Object permissionsObject = notification.getUserInfoKey("permissions");
        Object grantResultsObject = notification.getUserInfoKey("grantResults");

        // A missing or wrongly typed array ends handling silently, with no log line.
        if (!(permissionsObject instanceof String[]) || !(grantResultsObject instanceof int[])) {
            return;
        }

        String[] permissions = (String[])permissionsObject;
        int[] grantResults = (int[])grantResultsObject;

        // An interrupted request comes back with empty arrays, and is only logged as such.
        if (permissions.length == 0) {
            logger.info("Permission request {} was interrupted", notification.getUserInfoKey("requestCode"));
        }

        // The loop stops at the shorter array, so with two permissions and one grant result only
        // the first permission is logged. Any result other than PERMISSION_GRANTED is logged as
        // denied.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);

            logger.info("Permission {} {} (requestCode={})", permissions[i], granted ? "granted" : "denied", notification.getUserInfoKey("requestCode"));
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
