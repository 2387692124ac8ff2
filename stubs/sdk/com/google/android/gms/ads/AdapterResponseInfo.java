// Stand-in for the Google Mobile Ads SDK's details of the adapter that served an ad.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {

    private final String adSourceName;
    private final String adSourceId;

    public AdapterResponseInfo(String adSourceName, String adSourceId) {
        this.adSourceName = adSourceName;
        this.adSourceId = adSourceId;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public String getAdSourceId() {
        return adSourceId;
    }
}
