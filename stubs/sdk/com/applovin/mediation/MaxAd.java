// Stand-in for AppLovin MAX's loaded ad: the MAX stand-ins never load one.
package com.applovin.mediation;

public interface MaxAd {

    String getNetworkName();

    String getAdUnitId();

    MaxAdFormat getFormat();

    double getRevenue();
}
