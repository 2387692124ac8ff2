// Stand-in for the IronSource AdQuality SDK's settings: user id and start-up listener.
package com.ironsource.adqualitysdk.sdk;

public final class ISAdQualityConfig {

    private final ISAdQualityInitListener adQualityInitListener;

    private ISAdQualityConfig(Builder builder) {
        this.adQualityInitListener = builder.adQualityInitListener;
    }

    public ISAdQualityInitListener getAdQualityInitListener() {
        return adQualityInitListener;
    }

    public static final class Builder {

        private ISAdQualityInitListener adQualityInitListener;

        /**
         * The user id is dropped here, while the SDK's config keeps it for getUserId.
         */
        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setAdQualityInitListener(ISAdQualityInitListener adQualityInitListener) {
            this.adQualityInitListener = adQualityInitListener;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(this);
        }
    }
}
