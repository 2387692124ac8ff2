/*
 * Debug item holding an on/off state and reporting changes.
 */
package com.ixdaria.android.view.debug;

public interface SwitchDebugItem extends DebugItem {

    boolean isEnabled();

    void onChanged(boolean enabled);
}
