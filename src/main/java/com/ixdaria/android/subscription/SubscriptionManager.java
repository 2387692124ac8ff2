/*
 * Configures the RevenueCat purchases SDK under a per-install user id kept in the key-value store,
 * and turns its results into app notifications and analytics events. Construction injects
 * dependencies, registers config defaults, configures the SDK and then registers the instance with
 * the injector. After the app config first updates or fails to, a customer info listener is
 * installed once. Each update, like each successful restore, filters non-subscription transactions
 * to a recent window and posts them. Failures go to analytics, to Crashlytics when it is active,
 * and to the log.
 */
package com.ixdaria.android.subscription;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.R;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SubscriptionManager wraps RevenueCat's software development kit (SDK)
 *
 */
public class SubscriptionManager {
    /**
     * Key under which the generated app user id is persisted, so each launch reuses the same
     * RevenueCat identity.
     */
    private static final String RevenueCatAppUserIdKey = "RevenueCatAppUserId";
    private static final Logger logger = LoggerFactory.getLogger("SubscriptionManager");

    public static final String RecentPurchasesDidUpdateNotification = "RecentPurchasesDidUpdateNotification";
    /**
     * Key in the posted notification's params map whose value is the list of recent Transaction
     * objects.
     */
    public static final String RecentPurchasesNotificationKey = "recentPurchases";

    public static final String RecentPurchasesWindowDaysAppConfigKey = "RecentPurchasesWindowDays";
    public static final String AppStoreCommissionProportionAppConfigKey = "AppStoreCommissionProportion";

    private AppKeyValueStore keyValueStore;
    private Context appContext;
    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private AppConfig appConfig;

    /**
     * Guards onAppConfigSettled so the customer info listener is installed once, even though two
     * notifications, possibly repeated, lead there.
     */
    private boolean purchasesListenerRegistered;

    public SubscriptionManager() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        this.purchasesListenerRegistered = false;

        if (AndroidUtils.isDebugBuild()) {
            Purchases.setDebugLogsEnabled(true);
        }

        // Registered before any lookup so getFloat and getInteger have values when the config
        // lacks them: a 15% commission and a 30-day window.
        this.appConfig.registerDefaultValue(AppStoreCommissionProportionAppConfigKey, 0.15f);
        this.appConfig.registerDefaultValue(RecentPurchasesWindowDaysAppConfigKey, 30);

        // Configures the SDK before this object is made available through registerObject.
        this.setupSubscriptionManager();

        DependencyInjector.registerObject(this);
    }

    public static String getTitleWithoutAppName(StoreProduct product) {
        String title = product.getTitle();
        // Cuts at the last " (", e.g. "Gold Pack (Example)" becomes "Gold Pack"; when there is no
        // match, or the match is at index 0, the title is returned unchanged.
        int index = title.lastIndexOf(" (");
        if (index > 0) {
            return title.substring(0, index);
        } else {
            return title;
        }
    }

    private void setupSubscriptionManager() {
        String appUserId = this.keyValueStore.getString(SubscriptionManager.RevenueCatAppUserIdKey);
        if (appUserId == null) {
            // A random UUID is created only when none is stored and is saved at once, so the id
            // stays stable across launches.
            appUserId = UUID.randomUUID().toString();
            this.keyValueStore.setString(SubscriptionManager.RevenueCatAppUserIdKey, appUserId);
        }

        // Rereads the stored value so the SDK is configured with exactly what the store returns.
        appUserId = this.keyValueStore.getString(SubscriptionManager.RevenueCatAppUserIdKey);
        String apiKey = this.appContext.getResources().getString(R.string.revenue_cat_public_api_key);
        PurchasesConfiguration config =  new PurchasesConfiguration.Builder(appContext, apiKey).appUserID(appUserId).build();
        Purchases.configure(config);
        // Both outcomes route to the same method, whose name must match this string.
        this.notificationCenter.addObserver(this, "onAppConfigSettled", "AppConfigDidUpdateNotification");
        this.notificationCenter.addObserver(this, "onAppConfigSettled", "AppConfigDidFailToUpdateNotification");
    }

    /**
     * Once the app config has updated (or failed to update), registers a listener that is notified
     * when the customer info changes, so that recent purchases can be posted.
     */
    public void onAppConfigSettled(Notification note) {
        // Later notifications return here and leave the first listener in place.
        if (this.purchasesListenerRegistered) {
            return;
        }

        this.purchasesListenerRegistered = true;

        Purchases.getSharedInstance().setUpdatedCustomerInfoListener(new UpdatedCustomerInfoListener() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                SubscriptionManager.this.postRecentPurchasesNotification(customerInfo);
            }
        });
    }

    private void postRecentPurchasesNotification(CustomerInfo customerInfo) {
        // A window of zero or fewer days turns the notification off.
        int window = this.appConfig.getInteger(SubscriptionManager.RecentPurchasesWindowDaysAppConfigKey);
        if (window <= 0) {
            return;
        }

        // The 60L makes the product a long before the final multiply; a 30-day window is
        // 2,592,000,000 ms, above int's maximum of 2,147,483,647.
        long cutoffMs = System.currentTimeMillis() - (window * 24 * 60 * 60L * 1000);
        Date cutoffDate = new Date(cutoffMs);
        List<Transaction> purchases = new ArrayList<>();
        for (Transaction t : customerInfo.getNonSubscriptionTransactions()) {
            // The test is strictly after the cutoff, so a purchase at exactly the cutoff is
            // excluded; only non-subscription transactions are checked.
            if (t.getPurchaseDate().after(cutoffDate)) {
                purchases.add(t);
            }
        }

        // Nothing is posted when no purchase falls in the window, so observers only receive
        // non-empty lists.
        if (!purchases.isEmpty()) {
            Map<String, Object> params = new HashMap<>();
            params.put(SubscriptionManager.RecentPurchasesNotificationKey, purchases);
            this.notificationCenter.postNotification(SubscriptionManager.RecentPurchasesDidUpdateNotification, this, params);
        }
    }

    private void trackError(PurchasesError error, String source) {
        // Records a bare error named after the source, then a separate event that carries source,
        // type and code.
        this.analytics.trackError("SubscriptionManager/" + source);

        Map<String, Object> params = new HashMap<>();
        params.put("Source", "SubscriptionManager");
        params.put("Type", source);
        // The code is added only when present, so the event can lack ErrorCode.
        if (error.getCode() != null) {
            params.put("ErrorCode", error.getCode().name());
        }
        this.analytics.trackEvent("SubscriptionManager/Error", params);

        if (AndroidUtils.isCrashlyticsActive()) {
            // Crashlytics gets both a log line with the error details and a non-fatal exception
            // named after the source.
            FirebaseCrashlytics.getInstance().log(String.format("Error in SubscriptionManager: %s %s %s %s", source, error.toString(), error.getCode(), error.getUnderlyingErrorMessage()));
            FirebaseCrashlytics.getInstance().recordException(new Exception(source));
        }

        SubscriptionManager.logger.warn("Error in SubscriptionManager: {}, {}, {}, {}", source, error.toString(), error.getCode(), error.getUnderlyingErrorMessage());
    }

    /**
     * Restore a user's previous purchases.  Useful e.g. if they changed phones or reinstalled the app.
     * @param responseHandler An optional handler to receive information about the purchases restored.
     */
    public void restorePurchases(RestorePurchaseResponseHandler responseHandler) {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                if(responseHandler != null) {
                    // A null customer info reaches the handler as an empty list rather than null.
                    responseHandler.onComplete(customerInfo == null ? Collections.emptyList() : customerInfo.getNonSubscriptionTransactions());
                }

                if (customerInfo != null) {
                    // A successful restore posts recent purchases just as a customer info update
                    // does.
                    SubscriptionManager.this.postRecentPurchasesNotification(customerInfo);
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {
                // A null error skips tracking but is still forwarded to the handler.
                if (purchasesError != null) {
                    SubscriptionManager.this.trackError(purchasesError, "RestorePurchaseError");
                }

                if(responseHandler != null) {
                    responseHandler.onError(purchasesError);
                }
            }
        });
    }

    /**
     * Returns the current appUserId, which is a unique identifier used by RevenueCat to track subscription status for each device.
     *
     * @return The current appUserId.
     */
    public String getAppUserId() {
        String appUserId = this.keyValueStore.getString(RevenueCatAppUserIdKey);
        // The fallback UUID is not stored, so while no id is stored each call returns a different
        // value.
        return appUserId != null ? appUserId : UUID.randomUUID().toString();
    }

    public float adjustPriceForAppStoreCommission(float price) {
        // With the default 0.15, a price of 10.00 becomes 10.00 × 0.85 = 8.50.
        float proportionToKeep = 1 - this.appConfig.getFloat(SubscriptionManager.AppStoreCommissionProportionAppConfigKey);
        return price * proportionToKeep;
    }

    /**
     * An interface to receive optional responses from the restorePurchases() method.
     */
    public interface RestorePurchaseResponseHandler {
        /**
         * Called once the purchases have been restored.
         *
         * @param transactions A list of the restored non-subscription transactions.
         */
        void onComplete(List<Transaction> transactions);

        /**
         * Called if something went wrong trying to restore the purchases.
         *
         * @param error An error object.  This is a RevenueCat object, not a Firebase object.
         */
        void onError(PurchasesError error);
    }

    // Required Dependency Injection Methods

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

}
