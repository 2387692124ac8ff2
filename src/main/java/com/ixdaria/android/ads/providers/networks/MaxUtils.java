package com.ixdaria.android.ads.providers.networks;

import com.applovin.mediation.MaxAd;

import java.util.HashMap;
import java.util.Map;

public class MaxUtils {

    /**
     * What a loaded MAX ad tells of itself, for the ad tracker's "networkInfo".
     */
    public static Map<String, Object> buildNetworkData(MaxAd maxAd) {
        Map<String, Object> networkData = new HashMap<>();
        networkData.put("network", maxAd.getNetworkName());
        networkData.put("adUnitId", maxAd.getAdUnitId());
        networkData.put("format", maxAd.getFormat().getLabel());
        networkData.put("revenue", maxAd.getRevenue());
        return networkData;
    }
}
