/*
 * Tracks the most recently resumed activity in a static weak reference that currentForeground
 * reads. The constructor takes the injected Application and registers for lifecycle callbacks;
 * only resume sets the reference and pause clears it.
 */
package com.ixdaria.android.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixdaria.dependencies.DependencyInjector;

import java.lang.ref.WeakReference;

/**
 * Tracker for the top (resumed) activity in the Android application.
 */
public final class AndroidActivityTracker implements Application.ActivityLifecycleCallbacks
{
    /**
     * Shared by all instances; being weak, it lets a finished activity be collected, after which
     * get returns null.
     */
    private static WeakReference<Activity> top = new WeakReference<>(null);

    private Application application;

    public AndroidActivityTracker()
    {
        DependencyInjector.requestInjection(this, "Application",
                "application");

        // application must already be stored through setApplication by the injection request
        // above, or this call throws.
        application.registerActivityLifecycleCallbacks(this);
    }

    public static Activity currentForeground() {
        return top.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        top = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // See if we need to get rid of the current top because he's quitting...
        if (top.get() == activity) {
            // Clearing only on identity means a pause arriving after another activity resumed
            // leaves the newer one as top.
            top.clear();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /*
     * Injected Methods
     */
    public void setApplication(Application application)
    {
        this.application = application;
    }
}
