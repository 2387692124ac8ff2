/*
 * Builds the app's shared service objects at startup in one pass. The ones other code looks up by
 * name (TimeSource, ExceptionHandler, KeyValueStore, Scheduler, Analytics) are registered with
 * DependencyInjector. Order matters: the exception handler is registered before the notification
 * center asks for it and before the scheduler is given it. The application context must already be
 * registered as AndroidAppContext, because both preference stores are built from it. The other
 * objects are only constructed here and held in locals, except the LogWatcher, which is kept in a
 * static field.
 */
package com.ixdaria.android;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.ixdaria.android.analytics.DelegatingAnalytics;
import com.ixdaria.android.analytics.FirebaseAnalytics;
import com.ixdaria.android.analytics.LoggingAnalytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.android.google.FirebaseCloudMessagingUtil;
import com.ixdaria.android.google.GoogleApiClientManager;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.notification.AndroidNotificationCenter;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.ui.notificationbanner.NotificationBannerManager;
import com.ixdaria.android.util.AndroidActivityTracker;
import com.ixdaria.android.util.CrashReporter;
import com.ixdaria.android.util.CrashlyticsExceptionHandler;
import com.ixdaria.android.util.DebugHud;
import com.ixdaria.android.util.LogWatcher;
import com.ixdaria.android.util.MemoryWatchdog;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.OneTimeActionHelper;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.android.view.AstarActivityMonitor;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.DelegatingExceptionHandler;
import com.janoside.exception.LoggingExceptionHandler;
import com.janoside.scheduling.BasicScheduler;
import com.janoside.util.SystemTimeSource;

public class AndroidObjectFactory {

    public static void createObjects() {
        // set up things in dependency order

        final SystemTimeSource timeSource = new SystemTimeSource();
        DependencyInjector.registerObject(timeSource, "TimeSource");

        // Passes each exception on to both a logging handler and a Crashlytics handler.
        DelegatingExceptionHandler delegatingExceptionHandler = new DelegatingExceptionHandler();
        delegatingExceptionHandler.addExceptionHandler(new LoggingExceptionHandler());
        delegatingExceptionHandler.addExceptionHandler(new CrashlyticsExceptionHandler());
        DependencyInjector.registerObject(delegatingExceptionHandler, "ExceptionHandler");

        AndroidNotificationCenter notificationCenter = new AndroidNotificationCenter();
        // Relies on ExceptionHandler having been registered on the lines just above.
        DependencyInjector.requestInjection(notificationCenter, "ExceptionHandler", "exceptionHandler");

        // Created with the client config URL that AndroidUtils supplies.
        AppConfig appConfig = new AppConfig(AndroidUtils.getClientConfigUrl());

        AppKeyValueStore appKeyValueStore = new SharedPreferencesAppKeyValueStore();
        // The context is looked up, not created, so createObjects must run after the application
        // context is registered under this id.
        Context context = (Context)DependencyInjector.getObjectWithGlobalId("AndroidAppContext");
        ((SharedPreferencesAppKeyValueStore)appKeyValueStore).setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));

        // The default shared preferences file backs the app-wide KeyValueStore.
        DependencyInjector.registerObject(appKeyValueStore, "KeyValueStore");

        BasicScheduler basicScheduler = new BasicScheduler();
        // Scheduled tasks report their exceptions through the same delegating handler.
        basicScheduler.setExceptionHandler(delegatingExceptionHandler);
        DependencyInjector.registerObject(basicScheduler, "Scheduler");

        GeoLocationService geoLocationService = new GeoLocationService();

        // Analytics events go to both a logging sink and Firebase.
        DelegatingAnalytics delegatingAnalytics = new DelegatingAnalytics();
        delegatingAnalytics.addAnalytics(new LoggingAnalytics());
        delegatingAnalytics.addAnalytics(new FirebaseAnalytics());
        DependencyInjector.registerObject(delegatingAnalytics, "Analytics");

        GoogleApiClientManager googleApiClientManager = new GoogleApiClientManager();

        FirebaseCloudMessagingUtil firebaseCloudMessagingUtil = new FirebaseCloudMessagingUtil();

        AssetHelper assetHelper = new AssetHelper();

        AssetLoader assetLoader = new AssetLoader();

        ApiClient apiClient = new ApiClient();

        MemoryWatchdog memoryWatchdog = new MemoryWatchdog();

        AndroidActivityTracker activityTracker = new AndroidActivityTracker();

        // The debug HUD is built only when the ShowDebugHud debug flag is set.
        if (AndroidDebugConstants.ShowDebugHud) {
            DebugHud debugHud = new DebugHud();
        }

        // debug info
        AppKeyValueStore debugKeyValueStore = new SharedPreferencesAppKeyValueStore();
        ((SharedPreferencesAppKeyValueStore)debugKeyValueStore).setSharedPreferences(context.getSharedPreferences("DebugData", Context.MODE_PRIVATE));

        DebugDataHelper debugDataHelper = new DebugDataHelper();
        debugDataHelper.setAppKeyValueStore(debugKeyValueStore);

        CrashReporter crashReporter = new CrashReporter();

        // Assigns the static field declared at the bottom of the class, whose name is LogWatcher
        // like its type.
        LogWatcher = new LogWatcher();

        NetworkUtils networkUtils = new NetworkUtils();

        ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

        AstarActivityMonitor activityMonitor = new AstarActivityMonitor();

        OneTimeActionHelper oneTimeActionHelper = new OneTimeActionHelper();

        NotificationBannerManager notificationBannerManager = new NotificationBannerManager();

        SubscriptionManager subscriptionManager = new SubscriptionManager();

        // Preload the DebugConfig object
        DebugConfig.getInstance();
    }

    /**
     * Keeps the LogWatcher built by createObjects reachable after that method returns; a second
     * call replaces it.
     */
    private static LogWatcher LogWatcher;
}
