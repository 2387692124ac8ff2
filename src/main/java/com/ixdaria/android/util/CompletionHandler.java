package com.ixdaria.android.util;

/**
 * Callback for work that finishes without a result. Used as a lambda, so it must keep a single
 * abstract method.
 */
public interface CompletionHandler {

    void onCompleted();
}
