// Stand-in for the AppsFlyer SDK's mediation networks: the ones this app reports ad revenue from.
package com.appsflyer;

public enum MediationNetwork {
    GOOGLE_ADMOB,
    APPLOVIN_MAX
}
