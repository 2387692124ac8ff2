/*
 * Asks Firebase Messaging for the push registration token and, once it arrives, posts
 * FirebaseCloudMessagingDidRegisterNotification with the token under
 * FirebaseCloudMessagingRegistrationIdUserInfoKey; the notification center comes in through
 * setNotificationCenter.
 */
package com.ixdaria.android.google;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers for push messages and posts the registration token for the account service.
 */
public class FirebaseCloudMessagingUtil {
    private static final Logger logger = LoggerFactory.getLogger(FirebaseCloudMessagingUtil.class.getSimpleName());

    private NotificationCenter notificationCenter;

    public FirebaseCloudMessagingUtil() {
        // The injected center is only read when the token arrives, so it must be set by then.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.registerObject(this, "FirebaseCloudMessagingUtil");
    }

    public void registerForGoogleCloudMessaging() {
        // getToken is asynchronous: this method returns at once and the listener runs later.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task and a null token are treated alike: a warning is logged and nothing is
            // posted.
            if (!task.isSuccessful() || task.getResult() == null) {
                logger.warn("No push registration token", task.getException());
                return;
            }

            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("FirebaseCloudMessagingRegistrationIdUserInfoKey", task.getResult());
            // Inside the lambda, this is the util instance, so observers see it as the sender.
            notificationCenter.postNotification("FirebaseCloudMessagingDidRegisterNotification", this, userInfo);
        });
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
