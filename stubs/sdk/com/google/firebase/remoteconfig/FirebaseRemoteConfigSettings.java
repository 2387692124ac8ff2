// Stand-in for the Firebase Remote Config SDK's settings: holds the minimum fetch interval it is built with.
package com.google.firebase.remoteconfig;

/**
 * Only the fetch interval is kept, with no getter; the SDK's settings also hold a fetch timeout,
 * 60 seconds by default.
 */
public class FirebaseRemoteConfigSettings {

    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    @Override
    public String toString() {
        return "FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds=" + minimumFetchIntervalInSeconds + ")";
    }

    public static class Builder {

        // The SDK's default is 12 hours.
        private long minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            if (duration < 0) {
                throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. " + duration + " is an invalid argument");
            }

            this.minimumFetchIntervalInSeconds = duration;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
