/*
 * Single-method callback that receives an AppWindow, plus a shared GlobalListId string constant.
 */
package com.ixdaria.android;

public interface AppWindowChangeObserver {
    String GlobalListId = "AppWindowChangeObservers";

    void onAppWindowChanged(AppWindow appWindow);
}
