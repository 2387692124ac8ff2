/*
 * A shared base for RevenueCat-backed store screens. It caches which products are the best value
 * and the highest normalized price, runs purchases, and reports their outcomes to analytics. The
 * cache is built in the constructor and rebuilt whenever the inventory's product observer fires.
 * Subclasses supply the normalized price used in every comparison, plus the handling of completed
 * and pending purchases.
 */
package com.ixdaria.android.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public abstract class BaseStoreDelegate implements StoreDelegate {
    private String storeId;
    private String productType;
    private StoreInventory inventory;

    /**
     * The largest normalized price, in micros, among current products. It serves as the 100
     * percent baseline for discounts and is 0 when the inventory is empty.
     */
    private long highestNormalizedPriceMicros;
    /**
     * The ids of every product tied for the lowest normalized price. This list is never null after
     * construction.
     */
    private List<String> bestValueProductIds;

    protected Analytics analytics;
    private SubscriptionManager subscriptionManager;

    public BaseStoreDelegate(String storeId, String productType, StoreInventory inventory) {
        this.storeId = storeId;
        this.productType = productType;
        this.inventory = inventory;

        DependencyInjector.requestInjection(this, "SubscriptionManager", "subscriptionManager");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");

        this.inventory.addProductsObserver(new Consumer<List<StoreProduct>>() {
            @Override
            public void accept(List<StoreProduct> storeProducts) {
                refreshFromInventory();
            }
        });

        refreshFromInventory();
    }

    private void refreshFromInventory() {
        bestValueProductIds = new ArrayList<>();
        // A sentinel of 10^12 micros, or one million currency units, which any real price
        // undercuts. With no products, no id is marked.
        long bestValueNormalizedPriceMicros = 1000000L * 1000000L; // Very high dollar value
        highestNormalizedPriceMicros = 0;

        // Find the best value (the product with the lowest normalized price) and highest price product
        for (StoreProduct product : inventory.sortedProducts) {
            // Two passes are needed because ties can only be found once the final minimum is
            // known.
            long normalizedPrice = getNormalizedPrice(product).getAmountMicros();

            if (normalizedPrice < bestValueNormalizedPriceMicros) {
                bestValueNormalizedPriceMicros = normalizedPrice;
            }

            if (normalizedPrice > highestNormalizedPriceMicros) {
                highestNormalizedPriceMicros = normalizedPrice;
            }
        }

        // Now find all products that have this price to "handle ties"
        for (StoreProduct product  : inventory.sortedProducts) {
            long normalizedPrice = getNormalizedPrice(product).getAmountMicros();
            if (normalizedPrice == bestValueNormalizedPriceMicros) {
                // Example: normalized prices 4.99, 2.50 and 2.50 mark both 2.50 products as best
                // value.
                bestValueProductIds.add(product.getId());
            }
        }
    }

    public void makePurchase(Activity activity, StoreProduct product, String uiSource) {
        PurchaseParams params = new PurchaseParams.Builder(activity, product).build();

        Purchases.getSharedInstance().purchase(params, new PurchaseCallback() {
            @Override
            public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                AppsFlyerAnalytics.trackEvent("af_purchase", new HashMap<String, Object>() {
                    {
                        put("af_content_type", productType);
                        // Micros become units before the commission adjustment. For example,
                        // 4990000 micros gives 4.99.
                        put("af_revenue", subscriptionManager.adjustPriceForAppStoreCommission(product.getPrice().getAmountMicros() / 1000000.0f));
                        put("af_currency", product.getPrice().getCurrencyCode());
                        put("af_content_id", product.getId());
                    }
                });

                onPurchaseCompleted(storeTransaction, product);
            }

            @Override
            public void onError(PurchasesError purchasesError, boolean userCancelled) {
                // A cancelled purchase is checked first, so it is never treated as pending or
                // shown as an error.
                if (userCancelled) {
                    trackError(purchasesError, "PurchaseCancelled");
                } else if (purchasesError.getCode().equals(PurchasesErrorCode.PaymentPendingError)) {
                    trackError(purchasesError, "PurchasePending");
                    onPendingTransaction(activity, product);
                } else {
                    trackError(purchasesError, "PurchaseFailed");

                    // The dialog is only shown when the activity still exists and is not
                    // finishing. Showing a dialog on a finishing activity's window fails.
                    if(activity != null && !activity.isFinishing()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setTitle("Purchase Error");
                        alertDialog.setMessage("Sorry, there was an error completing your purchase. Please try again later.");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * BigDecimal.valueOf(micros, 6) keeps the amount exact, so 4990000 becomes 4.990000. The
     * fraction digits follow the currency, so a zero-digit currency shows whole units. Ties round
     * half-even. An unknown currency code makes Currency.getInstance throw.
     */
    protected String formatPriceFromMicros(long priceMicros, String currencyCode, Locale locale) {
        Currency currency = Currency.getInstance(currencyCode);
        BigDecimal price = BigDecimal.valueOf(priceMicros, 6);

        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);
        currencyFormatter.setCurrency(currency);
        currencyFormatter.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        currencyFormatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());

        if (currencyFormatter instanceof DecimalFormat) {
            ((DecimalFormat)currencyFormatter).setRoundingMode(RoundingMode.HALF_EVEN);
        }

        return currencyFormatter.format(price);
    }

    protected void trackError(PurchasesError error, String errorType) {
        Map<String, Object> d = new HashMap<>();
        d.put("Source", storeId);
        d.put("Type", errorType);
        d.put("ErrorCode", error.getCode().name());
        // The event name joins storeId and the error type, so each store's errors are counted
        // separately.
        analytics.trackEvent(storeId + "/" + errorType, d);
    }

    @Override
    public List<StoreProduct> getProducts() {
        return inventory.sortedProducts;
    }

    @Override
    public boolean isBestValueProduct(String productId) {
        return bestValueProductIds.contains(productId);
    }

    /**
     * Example: with a highest price of 10000000 micros and a product at 7500000, the ratio 0.75
     * gives 75 and the result is 25. The int cast truncates. An unknown id returns 0.
     */
    @Override
    public int getDiscountForProductComparedToHighestPrice(String productId) {
        for (StoreProduct product  : getProducts()) {
            if (product.getId().equals(productId)) {
                long normalizedPrice = getNormalizedPrice(product).getAmountMicros();
                return 100 - (int)(((float)normalizedPrice / (float)highestNormalizedPriceMicros) * 100.0f);
            }
        }

        return 0;
    }

    protected abstract void onPurchaseCompleted(StoreTransaction storeTransaction, StoreProduct product);
    protected abstract void onPendingTransaction(Activity activity, StoreProduct product);
    /**
     * The returned amounts must be comparable across all products, because best value and discount
     * compare them directly.
     */
    protected abstract Price getNormalizedPrice(StoreProduct product);

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public void setAnalytics(Analytics analytics) { this.analytics = analytics; }

    public void setInventory(StoreInventory inventory) { this.inventory = inventory; }
}
