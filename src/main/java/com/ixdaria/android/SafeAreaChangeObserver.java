/*
 * Callback that is handed a SafeArea; GlobalListId is a constant identifier string.
 */
package com.ixdaria.android;

public interface SafeAreaChangeObserver {

    public static final String GlobalListId = "SafeAreaChangeObservers";


    public void onSafeAreaChanged(SafeArea safeArea);
}
