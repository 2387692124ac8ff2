// Stand-in for the RevenueCat SDK's transaction: a one-time purchase of a product at a date.
package com.revenuecat.purchases.models;

import java.util.Date;

public final class Transaction {

    private final String productIdentifier;
    private final Date purchaseDate;

    public Transaction(String productIdentifier, Date purchaseDate) {
        this.productIdentifier = productIdentifier;
        this.purchaseDate = purchaseDate;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    @Override
    public String toString() {
        return "Transaction(productIdentifier=" + productIdentifier + ", purchaseDate=" + purchaseDate + ")";
    }
}
