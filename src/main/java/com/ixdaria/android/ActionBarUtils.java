package com.ixdaria.android;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;

public final class ActionBarUtils {

    private ActionBarUtils() {
    }

    /**
     * Shows an Up button; the activities finish on android.R.id.home. The bar keeps showing the
     * activity's title, also one set later with setTitle.
     */
    public static void setupActionBar(ActionBar actionBar, Activity activity) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
