package com.ixdaria.android;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;

public final class ActionBarUtils {

    private ActionBarUtils() {
    }

    /**
     * Shows the activity's title with an Up button; the activities finish on android.R.id.home.
     */
    public static void setupActionBar(ActionBar actionBar, Activity activity) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(activity.getTitle());
        }
    }
}
