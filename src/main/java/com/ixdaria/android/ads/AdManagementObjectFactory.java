package com.ixdaria.android.ads;

import com.ixdaria.android.ads.providers.networks.AdMobAdProviderUtils;
import com.ixdaria.dependencies.DependencyInjector;

public class AdManagementObjectFactory {

    /**
     * One AdTracker serves both ids its users ask for: "AdTracker" (the AdMob providers) and
     * "AdNetworkTracker" (the MAX providers).
     */
    public static void createObjects() {
        AdTracker adTracker = new AdTracker();
        DependencyInjector.registerObject(adTracker);
        DependencyInjector.registerObject(adTracker, AdNetworkTracker.class);

        DependencyInjector.registerObject(new AdMobAdProviderUtils());
    }
}
