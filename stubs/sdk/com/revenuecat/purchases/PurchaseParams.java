// Stand-in for the RevenueCat SDK's purchase parameters: the product to buy.
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

public class PurchaseParams {

    private final StoreProduct storeProduct;

    private PurchaseParams(Builder builder) {
        this.storeProduct = builder.storeProduct;
    }

    public StoreProduct getStoreProduct() {
        return storeProduct;
    }

    public static class Builder {

        private final StoreProduct storeProduct;

        /**
         * Drops the activity the SDK uses to show its purchase screen.
         */
        public Builder(Activity activity, StoreProduct storeProduct) {
            this.storeProduct = storeProduct;
        }

        public PurchaseParams build() {
            return new PurchaseParams(this);
        }
    }
}
