// Stand-in for the RevenueCat SDK: no store behind it, so the customer is always unpaid and every purchase fails.
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Purchases {

    private static final Logger logger = LoggerFactory.getLogger(Purchases.class.getSimpleName());

    private static volatile boolean debugLogsEnabled;
    private static volatile Purchases sharedInstance;

    private final PurchasesConfiguration configuration;
    private volatile UpdatedCustomerInfoListener updatedCustomerInfoListener;

    private Purchases(PurchasesConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void setDebugLogsEnabled(boolean enabled) {
        debugLogsEnabled = enabled;
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration);
        debug("Configured for app user {}", configuration.getAppUserID());
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        Purchases instance = sharedInstance;

        if (instance == null) {
            throw new IllegalStateException("There is no singleton instance. Make sure you configure Purchases before trying to get the default instance.");
        }

        return instance;
    }

    /**
     * As in the SDK, the listener hears the current customer info as soon as it is set. Nothing
     * here ever changes that info, so it hears nothing more unless a caller hands it some.
     */
    public void setUpdatedCustomerInfoListener(UpdatedCustomerInfoListener listener) {
        this.updatedCustomerInfoListener = listener;

        if (listener != null) {
            listener.onReceived(currentCustomerInfo());
        }
    }

    public UpdatedCustomerInfoListener getUpdatedCustomerInfoListener() {
        return updatedCustomerInfoListener;
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(currentCustomerInfo());
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        debug("Restoring purchases for {}: none found", configuration.getAppUserID());
        callback.onReceived(currentCustomerInfo());
    }

    /**
     * One product per distinct id asked for, titled with its id. There is no store to price it,
     * so its price is zero in the currency of the default locale. As from the SDK, which asks the
     * store first, the answer comes later, on the main thread.
     */
    public void getProducts(List<String> productIds, GetStoreProductsCallback callback) {
        List<StoreProduct> products = new ArrayList<>();

        for (String productId : new LinkedHashSet<>(productIds)) {
            products.add(new StoreProduct(productId, productId, zeroPrice()));
        }

        debug("Products for {}: {}", productIds, products);
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceived(products));
    }

    /**
     * The SDK's older name for getProducts, for one-time products.
     */
    @Deprecated
    public void getNonSubscriptionSkus(List<String> skus, GetStoreProductsCallback callback) {
        getProducts(skus, callback);
    }

    /**
     * The SDK's older form of purchase(PurchaseParams, ...): refused in the same way.
     */
    @Deprecated
    public void purchaseProduct(Activity activity, StoreProduct storeProduct, PurchaseCallback callback) {
        purchase(new PurchaseParams.Builder(activity, storeProduct).build(), callback);
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        debug("Purchase of {} refused: no store", params.getStoreProduct());
        callback.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "Purchases are not available: there is no store in this build"), false);
    }

    private static CustomerInfo currentCustomerInfo() {
        return new CustomerInfo(Collections.emptyList());
    }

    private static Price zeroPrice() {
        Locale locale = Locale.getDefault();
        Currency currency = null;

        try {
            currency = Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            // A locale without a country has no currency.
        }

        if (currency == null) {
            currency = Currency.getInstance("USD");
        }

        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(currency);
        return new Price(format.format(0), 0L, currency.getCurrencyCode());
    }

    private static void debug(String format, Object... args) {
        if (debugLogsEnabled) {
            logger.debug(format, args);
        }
    }
}
