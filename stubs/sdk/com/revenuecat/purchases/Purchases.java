// Stand-in for the RevenueCat SDK: its products and prices are those of a catalogue file, as a store's console holds
// them; no store takes payments, so the customer is always unpaid and every purchase fails.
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

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Purchases {

    private static final Logger logger = LoggerFactory.getLogger(Purchases.class.getSimpleName());

    /**
     * The store's products, a line each after the header: id, title, price, ISO 4217 currency
     * code. The path is the project root's, where the tests and the README's commands run.
     */
    private static final Path Catalogue = Path.of("stubs/billing/products.csv");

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
     * The catalogue's products among the ids asked for, with their titles and prices, formatted
     * for the default locale; as from the store, ids the catalogue lacks are left out. As from the
     * SDK, which asks the store first, the answer comes later, on the main thread.
     */
    public void getProducts(List<String> productIds, GetStoreProductsCallback callback) {
        List<String> catalogue;
        try {
            catalogue = Files.readAllLines(Catalogue);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        List<StoreProduct> products = new ArrayList<>();
        for (String line : catalogue.subList(1, catalogue.size())) {
            String[] fields = line.split(",");
            if (productIds.contains(fields[0])) {
                products.add(new StoreProduct(fields[0], fields[1], price(new BigDecimal(fields[2]), Currency.getInstance(fields[3]))));
            }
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

    private static Price price(BigDecimal amount, Currency currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(currency);
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return new Price(format.format(amount), amount.movePointRight(6).longValueExact(), currency.getCurrencyCode());
    }

    private static void debug(String format, Object... args) {
        if (debugLogsEnabled) {
            logger.debug(format, args);
        }
    }
}
