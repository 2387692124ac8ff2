package com.ixdaria.android.ads.providers.networks;

import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;

import java.util.HashMap;
import java.util.Map;

public class AdMobAdProviderUtils {

    /**
     * The ad source that AdMob's response names, for the ad tracker's "networkInfo"; empty when
     * the response or its loaded adapter is unknown.
     */
    public Map<String, Object> getNetworkInfoMap(ResponseInfo responseInfo) {
        Map<String, Object> networkInfo = new HashMap<>();
        AdapterResponseInfo adapterResponseInfo = responseInfo != null ? responseInfo.getLoadedAdapterResponseInfo() : null;

        if (adapterResponseInfo != null) {
            networkInfo.put("adSourceName", adapterResponseInfo.getAdSourceName());
            networkInfo.put("adSourceId", adapterResponseInfo.getAdSourceId());
        }

        return networkInfo;
    }
}
