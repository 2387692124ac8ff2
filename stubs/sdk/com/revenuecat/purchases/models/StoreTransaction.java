// Stand-in for the RevenueCat SDK's store transaction: the store's order id, the ids of the products bought and when.
package com.revenuecat.purchases.models;

import java.util.Collections;
import java.util.List;

public final class StoreTransaction {

    private final String orderId;
    private final List<String> productIds;
    private final long purchaseTime;

    /**
     * A transaction without an order id, as the store gives for some purchases.
     */
    public StoreTransaction(List<String> productIds, long purchaseTime) {
        this(null, productIds, purchaseTime);
    }

    public StoreTransaction(String orderId, List<String> productIds, long purchaseTime) {
        this.orderId = orderId;
        this.productIds = Collections.unmodifiableList(productIds);
        this.purchaseTime = purchaseTime;
    }

    /**
     * Null when the store gave none.
     */
    public String getOrderId() {
        return orderId;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    /**
     * The SDK's older name for getProductIds().
     */
    @Deprecated
    public List<String> getSkus() {
        return productIds;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "StoreTransaction(orderId=" + orderId + ", productIds=" + productIds + ", purchaseTime=" + purchaseTime + ")";
    }
}
