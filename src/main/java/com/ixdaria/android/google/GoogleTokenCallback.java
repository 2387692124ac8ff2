/*
 * The outcome of a request for an ID token: the token, or a failure without detail.
 */
package com.ixdaria.android.google;

public interface GoogleTokenCallback {
    void onSuccess(String idToken);

    void onFailure();
}
