package com.ixdaria.cardgame.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.ixdaria.android.ads.AdTracker;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catches ad clickthroughs that open inside the app. When an ad is tapped, the ad network opens
 * its landing page in one of its own activities in this process; this watches every activity
 * the application creates and reports each new ad-network activity to the AdTracker as a
 * clickthrough, with the page it was opened for (the intent's data) as the destination.
 * <br>
 * Only activities of the ad SDKs' packages count, so the app's own screens and sign-in
 * activities are never reported. An activity recreated from saved state (e.g. after rotation) is
 * not a new clickthrough and is skipped.
 */
public class AdClickthroughInterceptor implements Application.ActivityLifecycleCallbacks {

    private static final Logger logger = LoggerFactory.getLogger("AdClickthroughInterceptor");

    /**
     * Package prefixes of the ad networks whose activities show clicked-through content.
     */
    static final List<String> AdActivityPackagePrefixes = Arrays.asList(
            "com.google.android.gms.ads.",
            "com.applovin.",
            "com.unity3d.",
            "com.ironsource.",
            "com.vungle.",
            "com.inmobi.",
            "com.fyber.",
            "com.facebook.ads.");

    private Application application;
    private AdTracker adTracker;

    public AdClickthroughInterceptor() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "Application", "application");
        DependencyInjector.requestInjection(this, AdTracker.class);
    }

    /**
     * Whether the activity belongs to an ad network (by its class's package).
     */
    static boolean isAdActivity(Activity activity) {
        String className = activity.getClass().getName();

        for (String prefix : AdActivityPackagePrefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null || !isAdActivity(activity)) {
            return;
        }

        Intent intent = activity.getIntent();
        String destination = (intent != null) ? intent.getDataString() : null;
        String clickthroughType = activity.getClass().getSimpleName();

        logger.debug("Ad clickthrough: type={}, destination={}", clickthroughType, destination);

        if (adTracker != null) {
            adTracker.trackClickthroughEvent(clickthroughType, destination);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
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

    /**
     * Watches the given application's activities (and stops watching a previous one).
     */
    public void setApplication(Application application) {
        if (this.application == application) {
            return;
        }

        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }

        this.application = application;

        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void setAdTracker(AdTracker adTracker) {
        this.adTracker = adTracker;
    }
}
