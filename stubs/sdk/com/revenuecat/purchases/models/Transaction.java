// Stand-in for the RevenueCat SDK's transaction: a one-time purchase of a product at a date.
package com.revenuecat.purchases.models;

import java.util.Date;

public final class Transaction {

    private final String productIdentifier;
    private final String storeTransactionId;
    private final Date purchaseDate;

    public Transaction(String productIdentifier, String storeTransactionId, Date purchaseDate) {
        this.productIdentifier = productIdentifier;
        this.storeTransactionId = storeTransactionId;
        this.purchaseDate = purchaseDate;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public String getStoreTransactionId() {
        return storeTransactionId;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    @Override
    public String toString() {
        return "Transaction(productIdentifier=" + productIdentifier + ", storeTransactionId=" + storeTransactionId + ", purchaseDate=" + purchaseDate + ")";
    }
}
