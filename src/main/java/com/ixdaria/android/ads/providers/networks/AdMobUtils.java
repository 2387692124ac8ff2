/*
 * Reads the name of the ad source that actually served an AdMob response, returning a default
 * whenever the response, its loaded adapter info or the name is null.
 */
package com.ixdaria.android.ads.providers.networks;

import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;

public class AdMobUtils
{
    public static String getAdSource(ResponseInfo responseInfo)
    {
        // Falls back to the label "unknown" when no source can be read.
        return getAdSource(responseInfo, "unknown");
    }

    public static String getAdSource(ResponseInfo responseInfo, String defaultAdSource)
    {
        AdapterResponseInfo loadedAdapterResponseInfo = responseInfo != null ? responseInfo.getLoadedAdapterResponseInfo() : null;
        String adSourceName = loadedAdapterResponseInfo != null ? loadedAdapterResponseInfo.getAdSourceName() : null;
        return adSourceName != null ? adSourceName : defaultAdSource;
    }
}
