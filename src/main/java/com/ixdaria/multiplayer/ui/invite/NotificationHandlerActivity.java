/*
 * Receives a tapped notification's intent, hands its serialized "NotificationUserInfo" map to the
 * multiplayer UI delegate, and closes itself at once. When it was the root of its task, it then
 * starts the app's own launch activity.
 */
package com.ixdaria.multiplayer.ui.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHandlerActivity extends Activity
{
    private static final Logger logger = LoggerFactory.getLogger("NotificationHandlerActivity");

    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private Context appContext;

    public NotificationHandlerActivity()
    {
        // Requested in the constructor so both fields are in place before onCreate uses them.
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        logger.debug("NotificationHandlerActivity created");

        Intent intent = getIntent();
        if (intent != null)
        {
            if ((intent.getExtras() != null) && intent.getExtras().containsKey("NotificationUserInfo"))
            {
                logger.debug("NotificationHandlerActivity Intent has NotificationUserInfo");
                // The extra must have been stored as a Serializable Map; any other type fails this
                // cast.
                Map<String,Object> userInfo = (Map<String,Object>)intent.getExtras().getSerializable("NotificationUserInfo");
                multiplayerUIDelegate.handleExternalPushNotificationUserInfo(userInfo);
            }
            else
                logger.error("NotificationHandlerActivity Intent missing NotificationUserInfo");
        }
        // Read before finish() so the check reflects the task while this activity is still part of
        // it.
        boolean isTaskRoot = isTaskRoot();

        finish();

        // launch the main activity if this activity was the root of its task --
        // if another activity launched this one then no need to launch the main activity
        if (isTaskRoot)
        {
            // Uses the injected application context because this activity has already been
            // finished; the intent is the one the package manager reports for this app's own
            // package.
            Intent mainIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
            appContext.startActivity(mainIntent);
        }
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate)
    {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setAppContext(Context appContext)
    {
        this.appContext = appContext;
    }
}
