/*
 * Loads store products for the ids held under one app config key, keeps them sorted by ascending
 * price, and pushes each new sorted list to registered consumers. The constructor wires in config,
 * notification center and analytics, subscribes to config updates and starts the first load. Each
 * later config update triggers the same load again. Loading is asynchronous: a successful callback
 * replaces the sorted list and then notifies observers, while a failure only records an analytics
 * error and leaves the previous list in place.
 */
package com.ixdaria.android.store;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * StoreInventory is the main source of available store product information.
 *
 * It loads the products whose ids are listed in the app config, sorts them by price, and reloads
 * them whenever the app config is updated.  Observers can register to be notified when the
 * products change.
 */
public class StoreInventory {
    private String appConfigProductIdsKey;
    /**
     * Starts empty and is replaced, not mutated, by each successful load; observers receive this
     * same list instance.
     */
    protected List<StoreProduct> sortedProducts;
    /**
     * Observers are called only when a load finishes, so one added after a load hears nothing
     * until the next reload.
     */
    protected List<Consumer<List<StoreProduct>>> observers;
    private Analytics analytics;
    private AppConfig appConfig;
    private NotificationCenter notificationCenter;

    public StoreInventory(String appConfigProductIdsKey) {
        // The notification subscription and the config lookup in loadProducts use these fields
        // straight away, so the injections must already have set them by the time these calls
        // return.
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");

        this.observers = new ArrayList<>();
        this.sortedProducts = new ArrayList<>();
        this.appConfigProductIdsKey = appConfigProductIdsKey;

        // The method name string must match appConfigUpdatedAfterLaunch; renaming either one stops
        // reloads on config updates.
        this.notificationCenter.addObserver(this, "appConfigUpdatedAfterLaunch", "AppConfigDidUpdateNotification");

        this.loadProducts();
    }

    public void addProductsObserver(Consumer<List<StoreProduct>> observer) {
        this.observers.add(observer);
    }

    public void removeProductsObserver(Consumer<List<StoreProduct>> observer) {
        this.observers.remove(observer);
    }

    public void appConfigUpdatedAfterLaunch(Notification notification) {
        this.loadProducts();
    }

    private void loadProducts() {
        // The id list is read from config at call time, so a reload after a config update requests
        // the new ids.
        Purchases.getSharedInstance().getProducts(this.getProductIds(), new GetStoreProductsCallback() {
            @Override
            public void onReceived(List<StoreProduct> storeProducts) {
                StoreInventory.this.sortedProducts = new ArrayList<>(storeProducts);
                // Sorts ascending by price in micros, e.g. 4,990,000 (4.99) comes before 9,990,000
                // (9.99); equal prices keep the store's order because Collections.sort is stable.
                Collections.sort(StoreInventory.this.sortedProducts, new Comparator<StoreProduct>() {
                    @Override
                    public int compare(StoreProduct p1, StoreProduct p2) {
                        return Long.valueOf(p1.getPrice().getAmountMicros()).compareTo(p2.getPrice().getAmountMicros());
                    }
                });

                // Observers get the list only after sorting, one after another in registration
                // order.
                for (Consumer<List<StoreProduct>> observer : StoreInventory.this.observers) {
                    observer.accept(StoreInventory.this.sortedProducts);
                }
            }

            @Override
            public void onError(PurchasesError error) {
                // On failure sortedProducts and the observers are left untouched; only an error
                // event named after the config key is recorded, e.g. key "Products" gives
                // "StoreInventory/Products/Error".
                Map<String, Object> params = new HashMap<>();
                params.put("Source", "StoreInventory/" + StoreInventory.this.appConfigProductIdsKey);
                params.put("Type", "StoreUnavailable");
                params.put("ErrorCode", error.getCode().name());
                StoreInventory.this.analytics.trackError("StoreInventory/" + StoreInventory.this.appConfigProductIdsKey + "/Error", params);
            }
        });
    }

    // The product ids are either a comma separated string or a list in the app config
    private List<String> getProductIds() {
        // A string value takes priority; the object lookup runs only when no string is found.
        Object storeProductIds = this.appConfig.getString(this.appConfigProductIdsKey);
        if (storeProductIds == null) {
            storeProductIds = this.appConfig.getObject(this.appConfigProductIdsKey);
        }

        if (storeProductIds instanceof String) {
            // Splits on bare commas without trimming, so "a,b" gives ["a","b"] but "a, b" gives
            // ["a"," b"]; the returned list is fixed-size.
            return Arrays.asList(((String)storeProductIds).split(","));
        } else if (storeProductIds instanceof List) {
            // A list value is passed through as-is and its elements are used as product ids.
            return (List<String>)storeProductIds;
        } else {
            // A missing or otherwise typed value yields no ids, so the store request is made with
            // an empty id list.
            return Collections.emptyList();
        }
    }

    // Required Dependency Injection Methods

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

}
