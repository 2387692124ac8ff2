// Stand-in for the RevenueCat SDK's error codes: the one this app checks for and the one this stand-in reports.
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    PurchaseNotAllowedError(3),
    PaymentPendingError(20);

    private final int code;

    PurchasesErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
