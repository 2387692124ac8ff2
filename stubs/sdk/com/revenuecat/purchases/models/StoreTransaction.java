// Stand-in for the RevenueCat SDK's store transaction: the ids of the products bought and when.
package com.revenuecat.purchases.models;

import java.util.Collections;
import java.util.List;

public final class StoreTransaction {

    private final List<String> productIds;
    private final long purchaseTime;

    public StoreTransaction(List<String> productIds, long purchaseTime) {
        this.productIds = Collections.unmodifiableList(productIds);
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "StoreTransaction(productIds=" + productIds + ", purchaseTime=" + purchaseTime + ")";
    }
}
