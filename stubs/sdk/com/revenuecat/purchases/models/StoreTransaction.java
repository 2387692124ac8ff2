// Stand-in for the RevenueCat SDK's store transaction: the ids of the products bought.
package com.revenuecat.purchases.models;

import java.util.Collections;
import java.util.List;

public final class StoreTransaction {

    private final List<String> productIds;

    public StoreTransaction(List<String> productIds) {
        this.productIds = Collections.unmodifiableList(productIds);
    }

    @Override
    public String toString() {
        return "StoreTransaction(productIds=" + productIds + ")";
    }
}
