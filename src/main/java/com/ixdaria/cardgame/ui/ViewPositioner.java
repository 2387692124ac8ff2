/*
 * Computes a view's anchor and normalized point from window, safe area and view size.
 */
package com.ixdaria.cardgame.ui;

import android.util.Size;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.SafeArea;

public interface ViewPositioner {

    public ViewPosition getViewPosition(final AppWindow appWindow, final SafeArea safeArea, final Size size);
}
