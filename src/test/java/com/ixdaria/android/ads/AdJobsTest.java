package com.ixdaria.android.ads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.ads.googlebannerrefresh.BannerRefreshView;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.ads.view.HouseFullscreenAdActivity;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.android.view.PriorityContainerLayout;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.removeads.RemoveAdsStoreFragment;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.mobilestorm.MobileStormObjectFactory;
import com.janoside.json.JsonArray;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.Transaction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads as the app starts them: CardGameApplication builds AdHelper (CardGameUIObjectFactory) and
 * the AdManagementObjectFactory objects and refreshes the config; the main activity takes the ad
 * roles and asks for the ad SDKs. Every ad network is a stand-in that answers no fill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AdJobsTest {

    /**
     * Takes the ad roles that MainActivity takes: it registers itself under the same ids, asks for
     * the ad SDKs in onCreate and holds the banner tray and the gameplay content container.
     */
    public static class AdHostActivity extends AstarActivity implements BannerAdDelegate, FullscreenAdDelegate, GameplayViewProvider {
        FrameLayout adTrayContainer;
        PriorityContainerLayout gameplayContentContainer;

        public AdHostActivity() {
            for (String id : new String[] {"MainActivity", "BannerAdActivity", "BannerAdDelegate", "FullscreenAdActivity", "FullscreenAdDelegate", "GameplayViewProvider"}) {
                DependencyInjector.registerObject(this, id);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AdManagementUtil.initializeAdSdks();

            FrameLayout root = new FrameLayout(this);
            gameplayContentContainer = new PriorityContainerLayout(this);
            root.addView(gameplayContentContainer);
            adTrayContainer = new FrameLayout(this);
            root.addView(adTrayContainer);
            setContentView(root);
            DependencyInjector.registerObject(adTrayContainer, "BannerAdTrayContainer");
        }

        @Override
        public PriorityContainerLayout getGameplayContentContainer() {
            return gameplayContentContainer;
        }

        @Override
        public void bannerAdWillBecomeActive() {
        }

        @Override
        public void bannerAdDidDisplay() {
        }

        @Override
        public void bannerAdFinished() {
        }

        @Override
        public void fullscreenAdWillShow() {
        }

        @Override
        public void fullscreenAdWasDismissed() {
        }
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Each test is a new process for the ads: AdManagementUtil keeps its instance and its start-up
     * state in static fields, which Robolectric does not reset between tests.
     */
    @Before
    public void forgetTheAdSdkStart() throws Exception {
        for (String name : new String[] {"adManagementUtil", "configLoaded", "readyToInitializeAdSdks", "sdkInitializationRequested", "sdksInitialized", "adMobInitialized"}) {
            Field field = AdManagementUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }

    /** The registry is static too: a later test's application starts from an empty one. */
    @After
    public void forgetTheRegisteredObjects() {
        DependencyInjector.reset();
    }

    private static NotificationCenter notificationCenter() {
        return DependencyInjector.getObjectWithGlobalId("NotificationCenter");
    }

    private static AppKeyValueStore keyValueStore() {
        return DependencyInjector.getObjectWithGlobalId("KeyValueStore");
    }

    private static List<String> observe(String... names) {
        List<String> posted = new ArrayList<>();
        for (String name : names) {
            notificationCenter().addObserver((Notification notification) -> posted.add(notification.getName()), name);
        }
        return posted;
    }

    /** What CardGameApplication builds for the ads, in its order, then the main activity. */
    private static AdHostActivity launchApp(String debugAdProvider) {
        if (debugAdProvider != null) {
            keyValueStore().setString(AdDebugConstants.DebugAdProviderKey, debugAdProvider);
        }
        MobileStormObjectFactory.createObjects();
        new AdHelper();
        AdManagementObjectFactory.createObjects();
        return Robolectric.buildActivity(AdHostActivity.class).setup().get();
    }

    /**
     * The config refresh that CardGameApplication starts (the config server is down, so it fails),
     * and the ad SDK start that follows it.
     */
    private static void settleConfig() throws InterruptedException {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        List<Boolean> results = new ArrayList<>();
        appConfig.refresh(results::add);
        idleUntil(() -> results.size() == 1 && DependencyInjector.getObjectWithClass(BannerAdConfiguration.class) != null);
    }

    @Test
    public void adSdksStartOnceTheRequestAndTheFirstConfigEventHaveComeWithConsentApplied() throws Exception {
        // A California user who opted out of the sale of data, with AdMob as the session's mediator.
        keyValueStore().setString("GeoLocationCountryCodeKey", "US");
        keyValueStore().setString("GeoLocationRegionKey", "CA");
        keyValueStore().setBoolean(AndroidUtils.CCPAOptOutKey, true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        launchApp(AdManagementUtil.MediationProviderAdMob);
        List<String> posted = observe("AdSDKsDidInitializeNotification");
        shadowOf(Looper.getMainLooper()).idle();

        // Asked for, but no config event yet: nothing has started.
        assertEquals(Collections.emptyList(), posted);
        assertFalse(preferences.contains("gad_rdp"));
        assertNull(DependencyInjector.getObjectWithClass(BannerAdConfiguration.class));

        settleConfig();

        // The restricted-data flag was written for AdMob, and the configurations came after AdMob's start.
        assertEquals(Collections.singletonList("AdSDKsDidInitializeNotification"), posted);
        assertEquals(1, preferences.getInt("gad_rdp", 0));
        BannerAdConfiguration bannerAdConfiguration = DependencyInjector.getObjectWithClass(BannerAdConfiguration.class);
        FullscreenAdConfiguration fullscreenAdConfiguration = DependencyInjector.getObjectWithClass(FullscreenAdConfiguration.class);
        assertEquals("admob", bannerAdConfiguration.getProvider());
        assertEquals("admob", fullscreenAdConfiguration.getProvider());
    }

    @Test
    public void gameplayShowsTheHouseBannerInTheAdTray() throws Exception {
        AdHostActivity activity = launchApp(AdManagementUtil.MediationProviderHouse);
        settleConfig();

        notificationCenter().postNotification("GameplayDidStart", null);
        idleUntil(() -> activity.adTrayContainer.getChildCount() == 1);

        // The tray holds the tray image and, on top of it, the house banner's text.
        ViewGroup tray = (ViewGroup)activity.adTrayContainer.getChildAt(0);
        assertEquals(2, tray.getChildCount());
        TextView houseAdText = (TextView)((ViewGroup)tray.getChildAt(1)).getChildAt(0);
        assertTrue(houseAdText.getText().toString().startsWith("Remove ads at any time from the Options menu"));
        assertEquals(View.VISIBLE, tray.getVisibility());
    }

    @Test
    public void anInterstitialIsRefusedTooSoonAndWhenDueTheHouseAdShowsAndClosesBackToTheGame() throws Exception {
        AdHostActivity activity = launchApp(AdManagementUtil.MediationProviderHouse);
        settleConfig();
        FullscreenAdController fullscreenAdController = DependencyInjector.getObjectWithClass(FullscreenAdController.class);
        List<Object> results = new ArrayList<>();

        // Mid-hand, three tricks left: not the preload point.
        Map<String, Object> midHand = new HashMap<>();
        midHand.put("RequestType", "EndOfTrick");
        midHand.put("TricksLeft", 3);
        midHand.put("Multiplayer", false);
        fullscreenAdController.requestFullscreenAd(midHand, results::add);
        idleUntil(() -> results.size() == 1);
        assertEquals(false, results.get(0));

        // The game is over: an ad is prepared and then shown.
        Map<String, Object> endOfGame = new HashMap<>();
        endOfGame.put("RequestType", "EndOfGame");
        endOfGame.put("AdContext", "EndOfGame");
        endOfGame.put("Multiplayer", false);
        fullscreenAdController.requestFullscreenAd(endOfGame, results::add);
        idleUntil(() -> results.size() == 2);
        assertEquals(true, results.get(1));

        fullscreenAdController.tryShowFullscreenAd(Collections.singletonMap("AdContext", "EndOfGame"), results::add, () -> results.add("continued"));
        idleUntil(() -> results.size() == 3);
        assertEquals(true, results.get(2));

        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(HouseFullscreenAdActivity.class.getName(), shown.getComponent().getClassName());
        HouseFullscreenAdActivity houseAd = Robolectric.buildActivity(HouseFullscreenAdActivity.class, shown).setup().get();
        houseAd.findViewById(R.id.close_button).performClick();
        idleUntil(() -> results.size() == 4);

        assertTrue(houseAd.isFinishing());
        assertEquals("continued", results.get(3));
    }

    @Test
    public void adTrackerRecordsTheBannerAndTheAppEvents() throws Exception {
        AdHostActivity activity = launchApp(AdManagementUtil.MediationProviderAdMob);
        settleConfig();

        notificationCenter().postNotification("GameplayDidStart", null);
        idleUntil(() -> activity.adTrayContainer.getChildCount() == 1);
        notificationCenter().postNotification("AppDidEnterBackgroundNotification", null);
        shadowOf(Looper.getMainLooper()).idle();

        // AdMob's refreshing banner asked for an ad and got no fill, so it shows none.
        BannerRefreshView banner = (BannerRefreshView)((ViewGroup)activity.adTrayContainer.getChildAt(0)).getChildAt(1);
        assertEquals(0, banner.getChildCount());

        DebugDataHelper debugDataHelper = DependencyInjector.getObjectWithClass(DebugDataHelper.class);
        JsonArray events = debugDataHelper.getAllDebugData().getJsonObject("AdTracker").getJsonArray("Events");
        assertEquals(2, events.size());
        assertTrue(events.getString(0), events.getString(0).matches("#001 \\(\\+00\\.00s\\): Displayed +adType=320x50  provider=admob $"));
        assertTrue(events.getString(1), events.getString(1).matches("#002 \\(\\+\\d\\d\\.\\d\\ds\\): AppDidEnterBackground $"));
    }

    @Test
    public void aFailedRemoveAdsPurchaseLeavesAdsOn() throws Exception {
        AdHostActivity activity = launchApp(null);
        settleConfig();
        // The product the remote config would name for the remove-ads store.
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        appConfig.registerDefaultValue("RemoveAdsProductIds", activity.getString(com.ixdaria.cardgame.ui.R.string.remove_ads_sku));

        RemoveAdsStoreFragment store = new RemoveAdsStoreFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        store.getView().findViewById(com.ixdaria.android.R.id.purchaseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The billing stand-in refuses: the player is told, and the ads stay.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AdHelper adHelper = DependencyInjector.getObjectWithClass(AdHelper.class);
        assertTrue(adHelper.isAdvertisingActive());
        assertFalse(adHelper.isPermanentRemoveAdsActive());
        assertNotNull(DependencyInjector.getObjectWithGlobalId("BannerAdController"));
    }

    @Test
    public void aPaidRemoveAdsPurchaseTurnsAdsOffAndARestartKeepsThemOff() throws Exception {
        AdHostActivity activity = launchApp(null);
        settleConfig();
        AdHelper adHelper = DependencyInjector.getObjectWithClass(AdHelper.class);
        assertTrue(adHelper.isAdvertisingActive());
        List<String> posted = observe("AdsWereDeactivated");

        // The store reports the permanent remove-ads product bought: the one way this build is ever paid.
        String removeAdsSku = activity.getString(com.ixdaria.cardgame.ui.R.string.remove_ads_sku);
        Purchases.getSharedInstance().getUpdatedCustomerInfoListener().onReceived(new CustomerInfo(Collections.singletonList(new Transaction(removeAdsSku, "GPA.0001", new Date()))));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(adHelper.isAdvertisingActive());
        assertEquals(Collections.singletonList("AdsWereDeactivated"), posted);
        assertNull(DependencyInjector.getObjectWithGlobalId("BannerAdController"));
        assertNull(DependencyInjector.getObjectWithGlobalId("FullscreenAdController"));

        // A new launch over the same stored data, with the billing stand-in unpaid again.
        DependencyInjector.reset();
        forgetTheAdSdkStart();
        RuntimeEnvironment.getApplication().onCreate();
        launchApp(null);
        settleConfig();

        assertFalse(DependencyInjector.<AdHelper>getObjectWithClass(AdHelper.class).isAdvertisingActive());
        assertNull(DependencyInjector.getObjectWithGlobalId("BannerAdController"));
        assertNull(DependencyInjector.getObjectWithGlobalId("FullscreenAdController"));
    }

    @Test
    public void aTemporaryRemoveAdsPurchaseTurnsAdsOffForItsDays() throws Exception {
        launchApp(null);
        settleConfig();
        AdHelper adHelper = DependencyInjector.getObjectWithClass(AdHelper.class);
        UpdatedCustomerInfoListener purchasesListener = Purchases.getSharedInstance().getUpdatedCustomerInfoListener();
        long day = 24L * 60 * 60 * 1000;
        Date tenDaysAgo = new Date(System.currentTimeMillis() - 10 * day);

        // Outside the temporary product pattern, and a 7-day period that is over: ads stay on.
        purchasesListener.onReceived(new CustomerInfo(Arrays.asList(
                new Transaction("com.astarsoftware.euchre.removeads.temporary.30days_group2", "GPA.0002", tenDaysAgo),
                new Transaction("com.ixdaria.euchre.removeads.temporary.7days_group1", "GPA.0003", tenDaysAgo))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adHelper.isAdvertisingActive());
        assertNull(adHelper.getTemporaryRemoveAdsEndDate());

        // 30 days bought ten days ago: ads are off until the 30 days are over.
        purchasesListener.onReceived(new CustomerInfo(Collections.singletonList(
                new Transaction("com.ixdaria.euchre.removeads.temporary.30days_group2", "GPA.0004", tenDaysAgo))));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adHelper.isAdvertisingActive());
        assertEquals(new Date(tenDaysAgo.getTime() + 30 * day), adHelper.getTemporaryRemoveAdsEndDate());
    }
}
