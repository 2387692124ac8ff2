// Stand-in for the RevenueCat SDK's customer info: the customer's one-time (non-subscription) purchases, and no entitlements.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.Transaction;

import java.util.Collections;
import java.util.List;

/**
 * Entitlements are always empty in this stub, whereas RevenueCat returns those the customer holds.
 */
public final class CustomerInfo {

    private final List<Transaction> nonSubscriptionTransactions;

    public CustomerInfo(List<Transaction> nonSubscriptionTransactions) {
        this.nonSubscriptionTransactions = Collections.unmodifiableList(nonSubscriptionTransactions);
    }

    public List<Transaction> getNonSubscriptionTransactions() {
        return nonSubscriptionTransactions;
    }

    public EntitlementInfos getEntitlements() {
        return new EntitlementInfos(Collections.emptyMap());
    }

    @Override
    public String toString() {
        return "CustomerInfo(nonSubscriptionTransactions=" + nonSubscriptionTransactions + ")";
    }
}
