/*
 * Base for all debug items: each exposes a title for display.
 */
package com.ixdaria.android.view.debug;

public interface DebugItem {

    String getTitle();
}
