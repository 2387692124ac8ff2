// Stand-in for AppLovin MAX's banner listener: the ad listener plus expand and collapse.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {

    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
