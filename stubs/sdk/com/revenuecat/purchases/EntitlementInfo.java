// Stand-in for the RevenueCat SDK's entitlement: when it expires (null for a lifetime one).
package com.revenuecat.purchases;

import java.util.Date;

public final class EntitlementInfo {

    private final Date expirationDate;

    public EntitlementInfo(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
