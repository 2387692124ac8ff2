// Stand-in for the RevenueCat SDK's configuration: holds the app user id it is built with.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    private final String appUserID;

    private PurchasesConfiguration(Builder builder) {
        this.appUserID = builder.appUserID;
    }

    public String getAppUserID() {
        return appUserID;
    }

    public static class Builder {

        private String appUserID;

        public Builder(Context context, String apiKey) {
        }

        public Builder appUserID(String appUserID) {
            this.appUserID = appUserID;
            return this;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
