/*
 * Passes activity results, which arrive as notifications, on to the Facebook and Google sign-in
 * controllers. The constructor asks the injector for the notification center and both controllers
 * and registers itself. Only then does it observe "ActivityGotResult", because that call needs the
 * notification center to be set already. Each notification goes through activityGotResult, which
 * unpacks the codes and the intent, to handleActivityResult, where Facebook gets the first try and
 * Google is asked only if Facebook does not take the result.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Intent;

import com.ixdaria.accountclient.authenticator.FacebookController;
import com.ixdaria.accountclient.authenticator.GoogleController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Hands the activity results of the Facebook and Google sign-ins back to their controllers,
 * whichever activity the sign-in was started from: every AstarActivity and
 * AstarPreferenceActivity posts its results as "ActivityGotResult" {requestCode, resultCode,
 * intent}. Registered as "MultiplayerActivityResultHandler".
 */
public class MultiplayerActivityResultHandler {

    private NotificationCenter notificationCenter;
    private FacebookController facebookController;
    private GoogleController googleController;

    public MultiplayerActivityResultHandler() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "FacebookController", "facebookController");
        DependencyInjector.requestInjection(this, "GoogleController", "googleController");
        DependencyInjector.registerObject(this, "MultiplayerActivityResultHandler");

        notificationCenter.addObserver(this, "activityGotResult", "ActivityGotResult");
    }

    public void activityGotResult(Notification notification) {
        Object requestCode = notification.getUserInfoKey("requestCode");
        Object resultCode = notification.getUserInfoKey("resultCode");

        // A notification whose codes are missing or are not Integers is dropped without effect;
        // the boolean returned by handleActivityResult is not used here.
        if (requestCode instanceof Integer && resultCode instanceof Integer) {
            handleActivityResult((Integer) requestCode, (Integer) resultCode, (Intent) notification.getUserInfoKey("intent"));
        }
    }

    /**
     * True when the result was a sign-in's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Because of the short-circuit order, once Facebook claims the result Google never sees
        // it. A controller the injector left null is skipped, so with both null the answer is
        // false.
        if (facebookController != null && facebookController.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }

        return googleController != null && googleController.handleActivityResult(requestCode, resultCode, data);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setFacebookController(FacebookController facebookController) {
        this.facebookController = facebookController;
    }

    public void setGoogleController(GoogleController googleController) {
        this.googleController = googleController;
    }
}
