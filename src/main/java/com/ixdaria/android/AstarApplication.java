/*
 * Application startup. In onCreate it registers the app context, itself and the AssetManager with
 * DependencyInjector, and requests injection of the notification center, Google API client manager
 * and location service through the setters below. It then creates further objects through
 * AndroidObjectFactory and attaches a foreground lifecycle observer to the process lifecycle.
 * buildGoogleApiClient delegates to the injected manager and does nothing if none was supplied.
 */
package com.ixdaria.android;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.ixdaria.android.google.GoogleApiClientManager;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

public class AstarApplication extends Application {
    private NotificationCenter notificationCenter;
    private GoogleApiClientManager googleApiClientManager;
    private GeoLocationService geoLocationService;

    @Override
    public void onCreate() {
        super.onCreate();

        DependencyInjector.registerObject(getApplicationContext(), "AndroidAppContext");
        DependencyInjector.registerObject(this, "Application");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, GoogleApiClientManager.class);
        DependencyInjector.requestInjection(this, GeoLocationService.class);
        DependencyInjector.registerObject(getAssets());
        // Runs after the registrations and injection requests above, so those objects are already
        // known to the injector when the factory runs.
        AndroidObjectFactory.createObjects();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppForegroundNotificationsLifecycleObserver());
    }

    public void buildGoogleApiClient() {
        if (googleApiClientManager != null) {
            googleApiClientManager.buildClientIfNeeded();
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setGoogleApiClientManager(GoogleApiClientManager googleApiClientManager) {
        this.googleApiClientManager = googleApiClientManager;
    }

    public void setGeoLocationService(GeoLocationService geoLocationService) {
        this.geoLocationService = geoLocationService;
    }
}
