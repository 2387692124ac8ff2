package com.ixdaria.android.notification;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

/**
 * The app's notification center: delivers on the posting thread, in order, and hands an
 * observer's exception to the injected exception handler.
 */
public class AndroidNotificationCenter extends SequentialNotifyingNotificationCenter {

    public AndroidNotificationCenter() {
        DependencyInjector.registerObject(this, "NotificationCenter");
    }
}
