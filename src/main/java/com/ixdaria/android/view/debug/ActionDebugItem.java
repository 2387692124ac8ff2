/*
 * Debug item that triggers one action when the user activates it.
 */
package com.ixdaria.android.view.debug;

public interface ActionDebugItem extends DebugItem {

    void onActivate();
}
