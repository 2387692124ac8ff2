package com.ixdaria.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that handles incoming URLs. It finishes immediately and either launches the main
 * activity with the URL data (when it is the task root) or posts the URL as a notification.
 */
public class AstarURLHandlerInTaskActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger("AstarURLHandlerInTaskActivity");

    private NotificationCenter notificationCenter;
    private Context appContext;

    /**
     * The injector sets the fields through the setters below. The application context is used to
     * launch, not this short-lived activity.
     */
    public AstarURLHandlerInTaskActivity() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Read before finish(). The rest of onCreate still runs after finish(), because finish()
        // only schedules removal.
        boolean isTaskRoot = isTaskRoot();
        finish();

        logger.debug("AstarURLHandlerInTaskActivity launched");

        // Only one of two things happens: the main activity is launched with the URL, or the URL
        // is posted as a notification.
        if (isTaskRoot) {
            // No app activity is running yet: start the main activity.
            Intent launchMainActivityIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());

            // Carry over the Intent data so the main activity receives the URL.
            launchMainActivityIntent.setData(intent.getData());

            appContext.startActivity(launchMainActivityIntent);
            logger.debug("AstarURLHandlerInTaskActivity showing main activity");
        } else {
            sendURLNotification(intent);
            logger.debug("AstarURLHandlerInTaskActivity finishing to resume last app activity");
        }
    }

    /**
     * Posts "AppDidOpenURLNotification" with the Uri under "AppDidOpenURLUserInfoKey". An Intent
     * without data only logs an error and posts nothing.
     */
    protected void sendURLNotification(Intent intent) {
        Uri uri = intent.getData();

        if (uri != null) {
            logger.debug("AstarURLHandlerInTaskActivity received URL: {}", uri);

            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("AppDidOpenURLUserInfoKey", uri);
            notificationCenter.postNotification("AppDidOpenURLNotification", this, userInfo);
        } else {
            logger.error("AstarURLHandlerInTaskActivity didn't receive URL");
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
}
