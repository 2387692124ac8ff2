// Stand-in for the IronSource AdQuality SDK's start-up errors: the one this stand-in reports.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityInitError {
    AD_QUALITY_SDK_WAS_SHUTDOWN
}
