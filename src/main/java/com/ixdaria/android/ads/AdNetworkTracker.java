package com.ixdaria.android.ads;

import com.ixdaria.notification.Notification;

import java.util.Map;

/**
 * Records ad events: the AdDid* and gameplay notifications, and the loads and displays that the
 * network providers report.
 */
public interface AdNetworkTracker {

    void adDidLoad(Notification notification);

    void adDidDisplay(Notification notification);

    void adDidActivate(Notification notification);

    void adDidDeactivate(Notification notification);

    void adDidFail(Notification notification);

    void gameplayDidStart(Notification notification);

    void gameplayDidPause(Notification notification);

    void adDidLoadForNetwork(String network, String provider, String adType, Map<String, Object> additionalInfo);

    void adDidLoadForMediator(String network, String provider, String adType, Map<String, Object> additionalInfo);

    void adDidDisplay(String provider, String network, String adType, Map<String, Object> additionalInfo);
}
