// Stand-in for the IronSource AdQuality SDK: there is no service, so its start-up fails.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

/**
 * Start-up always fails in this stub, the listener hearing so before initialize returns; the real
 * SDK starts its service.
 */
public final class IronSourceAdQuality {

    private static final IronSourceAdQuality instance = new IronSourceAdQuality();

    private IronSourceAdQuality() {
    }

    public static IronSourceAdQuality getInstance() {
        return instance;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig configuration) {
        ISAdQualityInitListener listener = configuration.getAdQualityInitListener();

        if (listener != null) {
            listener.adQualitySdkInitFailed(ISAdQualityInitError.AD_QUALITY_SDK_WAS_SHUTDOWN, "No AdQuality service in this build");
        }
    }
}
