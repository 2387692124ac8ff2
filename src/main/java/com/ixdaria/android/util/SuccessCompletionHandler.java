package com.ixdaria.android.util;

/**
 * Callback for work that finishes with only a success flag. Used as a lambda, so it must keep a
 * single abstract method.
 */
public interface SuccessCompletionHandler {

    void onCompleted(boolean success);
}
