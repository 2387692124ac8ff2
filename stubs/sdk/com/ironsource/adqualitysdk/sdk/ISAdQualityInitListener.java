// Stand-in for the IronSource AdQuality SDK's start-up listener.
package com.ironsource.adqualitysdk.sdk;

public interface ISAdQualityInitListener {

    void adQualitySdkInitSuccess();

    void adQualitySdkInitFailed(ISAdQualityInitError error, String message);
}
