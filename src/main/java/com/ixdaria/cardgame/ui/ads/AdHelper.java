/*
 * Decides whether ads are shown and switches the ad controllers on or off to match. Ads stay off
 * while a permanent flag or a future temporary end date is stored in the key-value store.
 * Purchases reach that state through the Purchases customer info entitlement, recent-transaction
 * notifications and purchasedRemoveAds. Each path that changes stored state ends in
 * updateShowAdsStatus, which compares it with the cached showAdsStatus and, only on a change,
 * activates or deactivates advertising and updates the "AdsRemoved" analytics user property.
 */
package com.ixdaria.cardgame.ui.ads;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.ads.controllers.BannerAdController;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.exception.ExceptionHandler;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdHelper {

    private static final Logger logger = LoggerFactory.getLogger("AdHelper");

    private static final String AdvertisingRemovedKey = "AdvertisingRemovedKey"; // Permanent key removes ads forever

    /**
     * App config flag that makes each purchased day last one minute, see updateRemoveAdsEndDate.
     */
    private static final String DebugTemporaryRemoveAdsInMinutesAppConfigKey = "DebugTemporaryRemoveAdsInMinutes";

    private static final String TemporaryRemoveAdsEndDateKey = "ASTemporaryRemoveAdsEndDate"; // Stores end date of temporary remove ads period
    /**
     * Entitlement key looked up in the customer info; its expiration date becomes the temporary
     * end date.
     */
    private static final String TemporaryRemoveAdsEntitlementIdentifier = "removeads";

    private AppConfig appConfig;
    private NotificationCenter notificationCenter;
    private AppKeyValueStore appKeyValueStore;
    private ExceptionHandler exceptionHandler;
    private Analytics analytics;
    private Context appContext;

    /**
     * Group 2 is the number of days. For example,
     * "com.ixdaria.x.removeads.temporary.30days_group2" gives "30".
     */
    private String tempraryRemoveAdsRegex = "^com\\.ixdaria\\.(.*)\\.removeads\\.temporary\\.(\\d+)days_group(\\d+)$";

    /**
     * Tracks whether ad controllers were created, so activation and deactivation each act once per
     * switch.
     */
    private boolean advertisingInitialized = false;
    /**
     * Cached result of the last evaluation; it starts false, so the first evaluation that finds no
     * removal activates ads.
     */
    private boolean showAdsStatus = false;

    public AdHelper() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");

        // Runs before the first evaluation, while showAdsStatus still holds its initial false.
        updateAdsRemovedAnalyticsUserProperty();
        // The null notification selects the refreshing overload, so construction also requests
        // customer info.
        updateShowAdsStatus(null);

        notificationCenter.addObserver(this, "updateShowAdsStatus", "AppWillEnterForegroundNotification");
        notificationCenter.addObserver(this, "updateShowAdsStatus", "GameDidStartNotification");
        notificationCenter.addObserver(this, "recentPurchasesDidUpdate", "RecentPurchasesDidUpdateNotification");
    }

    /**
     * Observer entry point; the notification is ignored and customer info is refreshed on every
     * call.
     */
    public void updateShowAdsStatus(final Notification notification) {
        updateShowAdsStatus(true);
    }

    public void recentPurchasesDidUpdate(final Notification notification) {
        // Missing "recentPurchases" user info is skipped; otherwise each transaction is checked in
        // list order.
        final List<Transaction> recentPurchases = (List<Transaction>)notification.getUserInfoKey("recentPurchases");
        if (recentPurchases != null) {
            for (final Transaction recentPurchase : recentPurchases) {
                checkTransactionForRemoveAds(recentPurchase);
            }
        }
    }

    protected void updateShowAdsStatus(final boolean refreshCustomerInfo) {
        if (refreshCustomerInfo) {
            // The callback can arrive after the stored state below is evaluated; when it stores a
            // later end date it re-evaluates with refresh off, so it does not request customer
            // info again.
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    final EntitlementInfo removeAdsEntitlement = customerInfo.getEntitlements().get(TemporaryRemoveAdsEntitlementIdentifier);

                    if (removeAdsEntitlement != null) {
                        Date expirationDate = removeAdsEntitlement.getExpirationDate();

                        if (expirationDate == null) {
                            // Lifetime entitlement, treat as 2999

                            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                expirationDate = formatter.parse("2999-12-31");
                            } catch (Throwable t) {
                                exceptionHandler.handleException(t);
                                return;
                            }
                        }

                        // Stored only when in the future and later than the current end date.
                        if (updateRemoveAdsEndDate(expirationDate)) {
                            updateShowAdsStatus(false);
                        }
                    }
                }

                // Failures to fetch customer info are dropped; the stored state still decides the
                // status.
                @Override
                public void onError(PurchasesError error) {
                }
            });
        }

        // Only a change in status touches the controllers and analytics, so repeated calls with
        // the same result do nothing.
        final boolean updatedStatus =  determineUpdatedShowAdStatus();
        if (updatedStatus != showAdsStatus) {
            showAdsStatus = updatedStatus;
            if (showAdsStatus) {
                activateAdvertising();
            } else {
                deactivateAdvertising();
            }

            updateAdsRemovedAnalyticsUserProperty();
        }
    }

    /**
     * Compute if advertising should currently be active, i.e. neither a temporary nor a permanent ads removal is active.
     *
     * @return true if advertising should be active, otherwise false.
     */
    public boolean determineUpdatedShowAdStatus() {
        return !isTemporaryRemoveAdsActive() && !isPermanentRemoveAdsActive();
    }

    /**
     * Treat a transaction that's part of the app store's recent transactions as a "remove ads" transaction if that
     * transaction's product ID matches the remove_ads_sku string resource, or as a temporary "remove ads" transaction
     * if it matches the temporary remove ads product ID pattern.
     *
     * @param transaction The transaction to check.
     * @return true if the transaction removed ads, otherwise false.
     */
    public boolean checkTransactionForRemoveAds(final Transaction transaction) {
        // Determine if ads have already been removed (we only need to perform this check once)
        final String productId = transaction.getProductIdentifier();
        // Product id of the permanent removal, read from the string resource.
        final String removeAdsSku = appContext.getResources().getString(R.string.remove_ads_sku);

        // An active permanent removal skips this branch, so the flag write, re-evaluation and
        // analytics event happen once; such a transaction then falls to the temporary check.
        if (!isPermanentRemoveAdsActive() && removeAdsSku != null && productId.equals(removeAdsSku)) {
            appKeyValueStore.setBoolean(AdvertisingRemovedKey, true);

            // Re-evaluates with a customer info refresh, turning ads off now that the flag is set.
            updateShowAdsStatus(null);

            analytics.trackEvent("RemoveAds/PurchaseReconciled", Collections.singletonMap("ProductId", productId));
            return true;
        } else if (productId.contains("removeads.temporary")) {

            // The substring test only routes ids here; the full pattern must then match, e.g.
            // "com.ixdaria.y.removeads.temporary.7days_group1" gives a period count of 7.
            final Pattern p = Pattern.compile(tempraryRemoveAdsRegex);
            final Matcher m = p.matcher(productId);

            if (m.matches() && m.groupCount() >= 2) {
                long periodCount = Long.valueOf(m.group(2));

                // True only if the derived end date extended the stored one; a purchase that ends
                // earlier returns false without an event.
                if (updateRemoveAdsEndDate(transaction.getPurchaseDate(), periodCount)) {
                    analytics.trackEvent("RemoveAds/PurchaseReconciled", Collections.singletonMap("ProductId", productId));
                    return true;
                }
            } else {
                // Ids that mention temporary removal but fail the pattern are reported, not
                // applied.
                analytics.trackEvent("AdHelper/CheckTransaction/InvalidProductId", Collections.singletonMap("ProductId", productId));
            }
        }

        return false;
    }

    /**
     * Handles a fresh store purchase: every product id is tried against the temporary pattern
     * only, and each match may extend the end date from the purchase time in milliseconds; the
     * boolean outcome is not used.
     */
    public void purchasedRemoveAds(final StoreTransaction transaction) {
        for (final String productId : transaction.getProductIds()) {
            final Pattern p = Pattern.compile(tempraryRemoveAdsRegex);
            final Matcher m = p.matcher(productId);

            if (m.matches() && m.groupCount() >= 2) {
                final long periodCount = Long.valueOf(m.group(2));

                updateRemoveAdsEndDate(new Date(transaction.getPurchaseTime()), periodCount);
            } else {
                analytics.trackEvent("AdHelper/CheckTransaction/InvalidProductId", Collections.singletonMap("ProductId", productId));
            }
        }
    }

    protected boolean updateRemoveAdsEndDate(final Date purchaseDate, final long periodCount) {
        // Zero or negative periods are rejected and reported.
        if (periodCount < 1) {
            analytics.trackEvent("AdHelper/InvalidDaysPeriod", null);
            return false;
        }

        // One day is 86,400,000 ms, which fits in an int; the product below is taken in long
        // because periodCount is long.
        long dayInMS = 1000 * 60 * 60 * 24;
        if (appConfig.getBoolean(DebugTemporaryRemoveAdsInMinutesAppConfigKey)) {
            // The debug config shortens each period unit to 60,000 ms, so a 7-day product lasts 7
            // minutes.
            dayInMS = 1000 * 60;
        }

        // E.g. periodCount 7 from purchase time P gives P + 604,800,000 ms.
        final Date endDate = new Date(purchaseDate.getTime() + periodCount * dayInMS);
        if (updateRemoveAdsEndDate(endDate)) {
            // A successful extension re-evaluates with a refresh.
            updateShowAdsStatus(true);
            return true;
        }

        return false;
    }

    /**
     * Keeps the latest end: a new date is stored only if it lies in the future and after the
     * stored one. E.g. with a stored end on day 20, a purchase on day 15 for 7 days (day 22)
     * replaces it, one on day 10 for 7 days (day 17) does not.
     */
    protected boolean updateRemoveAdsEndDate(final Date endDate) {
        final Date currentEndDate = getTemporaryRemoveAdsEndDate();

        if (endDate.after(new Date()) && (currentEndDate == null || endDate.after(currentEndDate))) {
            appKeyValueStore.setObject(TemporaryRemoveAdsEndDateKey, endDate);
            return true;
        }

        return false;
    }

    private void resetRemoveAds() {
        // Deletes the stored end date, so isTemporaryRemoveAdsActive returns false until a new one
        // is stored.
        appKeyValueStore.removeKey(TemporaryRemoveAdsEndDateKey);
    }

    /**
     * Returns true if ads have been permanently removed.
     */
    public boolean isPermanentRemoveAdsActive() {
        // Reads the permanent flag written by checkTransactionForRemoveAds.
        return appKeyValueStore.getBoolean(AdvertisingRemovedKey);
    }

    /**
     * Returns true if ads have been temporarily removed.
     */
    public boolean isTemporaryRemoveAdsActive() {
        final Date endDate = getTemporaryRemoveAdsEndDate();

        // Active only while the stored end lies strictly after the current time.
        return endDate != null && endDate.after(new Date());
    }

    /**
     * Returns the end date of any active remove ads period.
     */
    public Date getTemporaryRemoveAdsEndDate() {
        // Returns the stored date even after it has passed; a missing key or a value of another
        // type gives null.
        final Object obj = appKeyValueStore.getObject(TemporaryRemoveAdsEndDateKey);

        if (obj instanceof Date) {
            return (Date)obj;
        }
        return null;
    }

    /**
     * Returns the end date of the last remove ads period if it's expired.
     */
    public Date getExpiredTemporaryRemoveAdsEndDate() {
        // Null while a period runs or when none was ever stored.
        if (isTemporaryRemoveAdsActive()) {
            return null; // Period is still active
        }

        return getTemporaryRemoveAdsEndDate();
    }

    /**
     * Query if advertising is currently turned on.
     * <p/>
     * This method is fast because the status is computed by updateShowAdsStatus and stored in an instance variable.
     *
     * @return true if ads should be active, otherwise false.
     */
    public boolean isAdvertisingActive() {
        AndroidUtils.isDebugBuild();

        // Returns the cached value, which can lag the store until the next updateShowAdsStatus.
        return showAdsStatus;
    }

    /**
     * Returns true if end of game ads should be shown.
     *
     * This checks:
     *
     * 1. Whether or not ads are activated (isAdvertisingActive)
     * 2. For Euchre, the game must be able to start a new round and periodic midgame interstitials in multiplayer
     * must be disabled in the AppConfig.
     */
    public boolean hasEndOfGameAds(final boolean gameCanStartNewRound) {
        if (!isAdvertisingActive()) {
            return false;
        }

        if (AndroidUtils.isEuchre()) {
            final boolean doPeriodicMidgameInterstitials = appConfig.getBoolean("PeriodicMidgameInterstitialsInMultiplayer");

            return gameCanStartNewRound && !doPeriodicMidgameInterstitials;
        }

        return true;
    }

    private void activateAdvertising() {
        // The guard makes repeated activation a no-op until deactivateAdvertising clears the flag.
        if (advertisingInitialized) {
            return;
        }

        advertisingInitialized = true;

        logger.info("Activating advertising");

        // Only the banner controller is registered here; deactivateAdvertising looks both
        // controllers up by global id and skips any it doesn't find.
        DependencyInjector.registerObject(new BannerAdController(), "BannerAdController");
        new FullscreenAdController();

        notificationCenter.postNotification("AdsWereActivated", null);
        final Analytics analytics = (Analytics)DependencyInjector.getObjectWithGlobalId("Analytics");
        analytics.setUserProperty("AdsRemoved", "false");
    }

    public void updateAdsRemovedAnalyticsUserProperty() {
        final Analytics analytics = (Analytics)DependencyInjector.getObjectWithGlobalId("Analytics");
        // Derived from the cached status, so it reflects the last evaluation rather than the
        // store.
        analytics.setUserProperty("AdsRemoved", Boolean.valueOf(!isAdvertisingActive()).toString());
    }

    private void deactivateAdvertising() {
        if (!advertisingInitialized) {
            return;
        }

        logger.info("Deactivating advertising");

        // Cleared before teardown so a later activation builds fresh controllers.
        advertisingInitialized = false;
        final BannerAdController bannerAdController = (BannerAdController)DependencyInjector.getObjectWithGlobalId("BannerAdController");
        if (bannerAdController != null) {
            // The banner is hidden, its pending ads cancelled and the controller shut down before
            // its global id is cleared by registering null.
            bannerAdController.hideBannerAd(true, null);
            bannerAdController.cancelBannerAds();
            bannerAdController.shutdown();
            DependencyInjector.registerObject(null, "BannerAdController");
        }

        final FullscreenAdController fullscreenAdController = (FullscreenAdController)DependencyInjector.getObjectWithGlobalId("FullscreenAdController");
        if (fullscreenAdController != null) {
            fullscreenAdController.cancelFullscreenAd();
            DependencyInjector.registerObject(null, "FullscreenAdController");
        }

        notificationCenter.postNotification("AdsWereDeactivated", null);

        final Analytics analytics = (Analytics)DependencyInjector.getObjectWithGlobalId("Analytics");
        analytics.setUserProperty("AdsRemoved", "true");
    }

    /**
     * These setters are filled by the injector for the requests in the constructor.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
}
