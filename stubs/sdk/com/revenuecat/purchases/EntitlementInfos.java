// Stand-in for the RevenueCat SDK's entitlements of a customer, by identifier.
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.Map;

public final class EntitlementInfos {

    private final Map<String, EntitlementInfo> all;

    public EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = Collections.unmodifiableMap(all);
    }

    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }
}
