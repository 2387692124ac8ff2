/*
 * Caches the display's top-right rounded-corner radius, read from the main activity on Android 12
 * (API S) and later. The getter returns that radius, or 0 when the API level is lower, no display
 * or corner is reported, or onMainActivityCreate has not run.
 */
package com.ixdaria.android;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.RoundedCorner;

public class DisplayUtils {
    private static Rect safeAreaRect;
    private static int topRightRoundedCornerRadiusInPixels;

    public static void onMainActivityCreate(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Display display = activity.getDisplay();
            if (display != null) {
                // remember the radius of the display's top right rounded corner
                RoundedCorner roundedCorner = display.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                if (roundedCorner != null) {
                    topRightRoundedCornerRadiusInPixels = roundedCorner.getRadius();
                }
            }
        }
    }

    public static int getTopRightRoundedCornerRadiusInPixels() {
        return topRightRoundedCornerRadiusInPixels;
    }
}
