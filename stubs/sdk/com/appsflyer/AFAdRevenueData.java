// Stand-in for the AppsFlyer SDK's ad revenue record: monetization network, mediation network, currency and revenue.
package com.appsflyer;

/**
 * The AppsFlyer class has getters for these four values; this stub exposes them only through
 * toString.
 */
public final class AFAdRevenueData {

    private final String monetizationNetwork;
    private final MediationNetwork mediationNetwork;
    private final String currencyIso4217Code;
    private final double revenue;

    public AFAdRevenueData(String monetizationNetwork, MediationNetwork mediationNetwork, String currencyIso4217Code, double revenue) {
        this.monetizationNetwork = monetizationNetwork;
        this.mediationNetwork = mediationNetwork;
        this.currencyIso4217Code = currencyIso4217Code;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return "AFAdRevenueData(monetizationNetwork=" + monetizationNetwork + ", mediationNetwork=" + mediationNetwork + ", currencyIso4217Code=" + currencyIso4217Code + ", revenue=" + revenue + ")";
    }
}
