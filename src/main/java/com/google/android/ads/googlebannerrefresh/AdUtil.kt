package com.google.android.ads.googlebannerrefresh

import android.graphics.Rect
import android.view.View

object AdUtil {

    /** Whether some of the view is on screen now. */
    internal fun isAdViewVisible(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())
}
