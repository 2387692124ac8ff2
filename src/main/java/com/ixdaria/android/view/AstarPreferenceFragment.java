/*
 * Base preference fragment that pads its preference list from the window's safe-area insets so the
 * items stay clear of the system bars.
 */
package com.ixdaria.android.view;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaria.android.util.LayoutUtils;

public abstract class AstarPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inset padding goes on the list view itself, not on the fragment's root view.
        RecyclerView listView = getListView();
        LayoutUtils.applyWindowInsetsListener(listView, (safeArea) -> {
            LayoutUtils.applyPaddingIfChanged(listView, safeArea.getInsetsPx());
        });
    }
}
