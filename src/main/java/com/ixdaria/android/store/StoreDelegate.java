/*
 * The contract a store screen uses to list products, label and price them, flag the best value and
 * discount, and start a purchase. BaseStoreDelegate supplies the product, best-value and discount
 * methods and leaves the text methods to subclasses.
 */
package com.ixdaria.android.store;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

import java.util.List;

public interface StoreDelegate {
    void makePurchase(Activity activity, StoreProduct product, String uiSource);

    List<StoreProduct> getProducts();
    boolean isBestValueProduct(String productId);
    /**
     * A whole percentage below the highest-priced product.
     */
    int getDiscountForProductComparedToHighestPrice(String productId);

    String getTitleForProduct(StoreProduct product);
    String getPriceStringForProduct(StoreProduct product);
    String getPriceNoteForProduct(StoreProduct product);
}
