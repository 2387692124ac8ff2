/*
 * Checks the objects registered in DependencyInjector when the test application starts: their
 * types, how the notification center copes with a throwing observer, the preference-backed
 * key-value store, AppConfig refreshes with and without a config server, the analytics event log
 * on standard error, and a purchases restore. Each test reads those objects from the registry by
 * global id or by class, and endProcess resets the registry after it. Results of network calls
 * come back by callback on the main looper, so tests collect them in lists and wait with
 * idleUntil.
 */
package com.ixdaria.android;

import android.os.Looper;

import androidx.preference.PreferenceManager;


import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.DelegatingAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.notification.AndroidNotificationCenter;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.exception.DelegatingExceptionHandler;
import com.janoside.scheduling.BasicScheduler;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ConfigStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android layer as AstarApplication starts it through AndroidObjectFactory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AndroidLayerTest {

    /** The next test's application starts in a new process: nothing registered stays. */
    @After
    public void endProcess() {
        // As an @After method this runs after every test, failed ones included.
        DependencyInjector.reset();
    }

    /** Runs the main looper until the condition holds; network answers arrive on it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Checks first, then runs the queued main-looper tasks and sleeps 25 ms per round; 400
        // rounds allow about 10 s before the final assert fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void objectFactoryBuildsAndJoinsItsObjects() {
        // Ids whose implementation matters are checked by type; the rest are only checked to be
        // non-null, with the id as the failure message.
        assertTrue(DependencyInjector.getObjectWithGlobalId("NotificationCenter") instanceof AndroidNotificationCenter);
        assertTrue(DependencyInjector.getObjectWithGlobalId("ExceptionHandler") instanceof DelegatingExceptionHandler);
        assertTrue(DependencyInjector.getObjectWithGlobalId("KeyValueStore") instanceof SharedPreferencesAppKeyValueStore);
        assertTrue(DependencyInjector.getObjectWithGlobalId("Scheduler") instanceof BasicScheduler);
        assertTrue(DependencyInjector.getObjectWithGlobalId("Analytics") instanceof DelegatingAnalytics);
        assertTrue(DependencyInjector.getObjectWithGlobalId("NetworkUtils") instanceof NetworkUtils);
        for (String id : Arrays.asList("AppConfig", "TimeSource", "FirebaseCloudMessagingUtil", "AssetHelper", "AssetLoader", "ApiClient",
                "DebugDataHelper", "OneTimeActionHelper", "SubscriptionManager", "GoogleApiClientManager", "ReachabilityChecker")) {
            assertNotNull(id, DependencyInjector.getObjectWithGlobalId(id));
        }

        // The notification center hands an observer's exception to the injected handler.
        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        List<String> delivered = new ArrayList<>();
        // The first observer throws and the second records the name; the test passes only if
        // postNotification returns normally and the second observer was still reached.
        notificationCenter.addObserver(notification -> {
            throw new IllegalStateException("observer failed");
        }, "TestNotification");
        notificationCenter.addObserver(notification -> delivered.add(notification.getName()), "TestNotification");
        notificationCenter.postNotification("TestNotification", null);
        assertEquals(Arrays.asList("TestNotification"), delivered);
    }

    @Test
    public void keyValueStoreKeepsValuesAcrossStores() {
        // Writes go through the registered store and are read back through a new store over the
        // default SharedPreferences, so the registered store must write to those same preferences.
        AppKeyValueStore store = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        store.setString("name", "Watson");
        store.setInt("games", 12);
        store.setBoolean("sound", true);
        Map<String, Object> scores = new HashMap<>();
        scores.put("won", 3);
        // The map is stored with setObject and must come back equal from getObject.
        store.setObject("scores", scores);

        SharedPreferencesAppKeyValueStore newStore = new SharedPreferencesAppKeyValueStore();
        newStore.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));

        assertEquals("Watson", newStore.getString("name"));
        assertEquals(12, newStore.getInt("games"));
        assertTrue(newStore.getBoolean("sound"));
        assertEquals(scores, newStore.getObject("scores"));
        // A key removed through the new store is gone from the registered one too.
        newStore.removeKey("name");
        assertFalse(store.containsKey("name"));
    }

    @Test
    public void appConfigTakesTheServedValuesAndKeepsItsDefaultsWhenTheServerIsDown() throws Exception {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        // Observers for both refresh notifications feed one list, so the test sees which of the
        // two was posted and in what order.
        List<String> posted = new ArrayList<>();
        notificationCenter.addObserver((Notification notification) -> posted.add(notification.getName()), "AppConfigDidFailToUpdateNotification");
        notificationCenter.addObserver((Notification notification) -> posted.add(notification.getName()), "AppConfigDidUpdateNotification");
        List<Boolean> results = new ArrayList<>();

        // No config server runs yet, so refresh reports false, only the failure notification is
        // posted, and the registered default of 30 stays.
        appConfig.refresh(results::add);
        idleUntil(() -> results.size() == 1);
        assertEquals(Arrays.asList(false), results);
        assertEquals(Arrays.asList("AppConfigDidFailToUpdateNotification"), posted);
        assertEquals(30, appConfig.getInteger(SubscriptionManager.RecentPurchasesWindowDaysAppConfigKey));

        // Started only around the second refresh; finally stops it even if the wait fails, so the
        // server does not outlive this test.
        ConfigStandIn configServer = new ConfigStandIn(443, Path.of("stubs/server/config").toAbsolutePath(), "target/standin/standin.p12", "standin");
        configServer.start();
        try {
            appConfig.refresh(results::add);
            idleUntil(() -> results.size() == 2);
        } finally {
            configServer.stop();
        }
        assertEquals(Arrays.asList(false, true), results);
        assertTrue(appConfig.isInitialized());
        // The served value 14 replaces the default 30 for the same key.
        assertEquals(14, appConfig.getInteger(SubscriptionManager.RecentPurchasesWindowDaysAppConfigKey));
        // A key that the server leaves out keeps its registered default.
        assertEquals(0.15f, appConfig.getFloat(SubscriptionManager.AppStoreCommissionProportionAppConfigKey), 0.0001f);
        assertTrue(appConfig.getBoolean("AppConfigFirebaseRemoteConfigEnabled"));
    }

    @Test
    public void analyticsEventsReachTheLoggingAnalytics() {
        // The old System.err is kept so finally can restore it even if the lookup or trackEvent
        // throws; the autoflushing PrintStream makes each println reach the buffer at once.
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true));
        try {
            Analytics analytics = DependencyInjector.getObjectWithGlobalId("Analytics");
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("Seat", "South");
            analytics.trackEvent("Gameplay/TestEvent", parameters);
        } finally {
            System.setErr(err);
        }

        // The expected line puts the parameters in map toString form after the event name; with a
        // single entry, HashMap order does not matter. The captured text is also the failure
        // message.
        assertTrue(logged.toString(), logged.toString().contains("Event Gameplay/TestEvent {Seat=South}"));
    }

    @Test
    public void subscriptionManagerReportsNoRemoveAdsPurchase() throws Exception {
        // Looked up by class rather than by global id.
        SubscriptionManager subscriptionManager = DependencyInjector.getObjectWithClass(SubscriptionManager.class);
        List<Object> restored = new ArrayList<>();

        // Each callback adds one entry: the purchases list on completion or the PurchasesError on
        // error.
        subscriptionManager.restorePurchases(new SubscriptionManager.RestorePurchaseResponseHandler() {
            @Override
            public void onComplete(List<Transaction> purchases) {
                restored.add(purchases);
            }

            @Override
            public void onError(PurchasesError error) {
                restored.add(error);
            }
        });
        idleUntil(() -> restored.size() == 1);

        // ArrayList.equals accepts any List, so an empty purchases list of any implementation
        // passes, while an error object fails.
        assertEquals(new ArrayList<>(), restored.get(0));
    }
}
