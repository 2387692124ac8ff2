// Stand-in for the Google Mobile Ads SDK's preload settings: nothing is preloaded, so none are kept.
package com.google.android.gms.ads.preload;

public final class PreloadConfiguration {

    private PreloadConfiguration() {
    }

    public static final class Builder {

        public Builder(String adUnitId) {
        }

        public Builder setBufferSize(int bufferSize) {
            return this;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration();
        }
    }
}
