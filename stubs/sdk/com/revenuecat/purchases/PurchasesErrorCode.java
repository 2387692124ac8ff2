// Stand-in for the RevenueCat SDK's error codes: the one this app checks for and the one this stand-in reports.
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    PurchaseNotAllowedError,
    PaymentPendingError
}
