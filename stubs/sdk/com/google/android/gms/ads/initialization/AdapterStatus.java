// Stand-in for the Google Mobile Ads SDK's status of one mediation adapter.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {

    String getDescription();

    State getInitializationState();

    int getLatency();

    enum State {
        NOT_READY,
        READY
    }
}
