// Stand-in for the RevenueCat SDK's error: a code plus the underlying message.
package com.revenuecat.purchases;

/**
 * Lacks the SDK's message, the code's description, which its toString includes.
 */
public final class PurchasesError {

    private final PurchasesErrorCode code;
    private final String underlyingErrorMessage;

    public PurchasesError(PurchasesErrorCode code, String underlyingErrorMessage) {
        this.code = code;
        this.underlyingErrorMessage = underlyingErrorMessage;
    }

    public PurchasesErrorCode getCode() {
        return code;
    }

    public String getUnderlyingErrorMessage() {
        return underlyingErrorMessage;
    }

    @Override
    public String toString() {
        return "PurchasesError(code=" + code + ", underlyingErrorMessage=" + underlyingErrorMessage + ")";
    }
}
