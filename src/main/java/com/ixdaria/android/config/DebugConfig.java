package com.ixdaria.android.config;

import android.net.Uri;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Debug values that should only be available in debug builds.
 *
 * Available on a debug build or an emulator. In a release build, available only when
 * "DebugConfigEnabled" is set in AppConfig and the app was opened via the unlock URL,
 * which sets availableFromURL. Otherwise only default values are returned.
 */
public class DebugConfig extends Config
{
    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static DebugConfig DEBUG_CONFIG;

    public static DebugConfig getInstance()
    {
        if (DEBUG_CONFIG == null)
        {
            DEBUG_CONFIG = new DebugConfig();
        }

        return DEBUG_CONFIG;
    }

    private boolean availableFromURL;
    private AppConfig appConfig;
    private NotificationCenter notificationCenter;

    private DebugConfig()
    {
        super();

        availableFromURL = false;

        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // Needs notificationCenter, which is injected by the line above. Only URLs opened after
        // the first getInstance() call are seen.
        notificationCenter.addObserver(this, "appDidOpenURL", "AppDidOpenURLNotification");
    }

    /**
     * Checks whether debug values are available.
     *
     * @return     true if required availability conditions met
     */
    public static boolean isAvailable()
    {
        return DebugConfig.getInstance().available();
    }

    // Handles the App opening via a URL.  The incoming notification will provide a key/value pair
    // of the URL that was used to open the app.
    public void appDidOpenURL(Notification n)
    {
        Uri appOpenedURL = (Uri)n.getUserInfoKey("AppDidOpenURLUserInfoKey");

        // Only the host is compared; scheme and path are ignored. Once set, availableFromURL stays
        // true for the life of the process.
        if (appOpenedURL!=null && appOpenedURL.getHost()!=null)
        {
            if (appOpenedURL.getHost().equals("debug.unlock.example"))
            {
                availableFromURL = true;
            }
        }
    }

    private boolean available()
    {
        // Emulators and debug builds skip both the AppConfig flag and the URL check.
        if (AndroidUtils.isRunningOnEmulator() || AndroidUtils.isDebugBuild())
        {
            return true;
        }

        // In other builds, both "DebugConfigEnabled" and the unlock URL are required.
        return appConfig.getBoolean("DebugConfigEnabled") ? availableFromURL : false;
    }

    public Object getObject(String key)
    {
        if (isAvailable())
        {
            return super.getObject(key);
        }

        // While unavailable, only registered defaults are returned; loaded config values are
        // ignored.
        if (defaultValues.get(key) == null)
        {
            return null;
        }

        return defaultValues.get(key);
    }

    public String getString(String key)
    {
        if (isAvailable())
        {
            return super.getString(key);
        }

        Object defaultObject = defaultValues.get(key);

        // A default of the wrong type is reported as null, just like a missing one.
        if (defaultObject == null || !(defaultObject instanceof String))
        {
            return null;
        }

        return (String)defaultValues.get(key);
    }

    public int getInteger(String key)
    {
        if (isAvailable())
        {
            return super.getInteger(key);
        }

        Object defaultObject = defaultValues.get(key);
        if (defaultObject==null || !(defaultObject instanceof Number))
        {
            return 0;
        }

        // Any Number default is converted by truncation, e.g. 2.9 → 2.
        return ((Number)defaultValues.get(key)).intValue();
    }

    public boolean getBoolean(String key)
    {
        if (isAvailable())
        {
            return super.getBoolean(key);
        }

        Object defaultObject = defaultValues.get(key);

        if (defaultObject == null || !(defaultObject instanceof Boolean))
        {
            return false;
        }

        return (Boolean)defaultValues.get(key);
    }

    public void setAppConfig(AppConfig appConfig)
    {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter)
    {
        this.notificationCenter = notificationCenter;
    }
}
