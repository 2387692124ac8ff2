/*
 * Base for debug screens that show one block of text in a scrolling layout. onCreate sets up the
 * action bar and layout, then fills the text view from the subclass's getBodyText. Any action bar
 * item closes the screen, and the scroll view is padded for the safe area.
 */
package com.ixdaria.cardgame.ui.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.R;

public abstract class DebugTextActivity extends AstarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.activity_debug_info);

        TextView textViewDebugInfo = (TextView)findViewById(R.id.textViewDebugInfo);
        textViewDebugInfo.setText(getBodyText());
    }

    /*
     * Android action bar.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any action bar item closes this screen.
        finish();
        return true;
    }

    @Override
    protected void applyInsets(SafeArea safeArea) {
        super.applyInsets(safeArea);

        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollViewMain);
        // The null check keeps insets from failing when the layout has no view with this id.
        if (scrollView != null) {
            LayoutUtils.applyPaddingIfChanged(scrollView, safeArea.getInsetsPx());
        }
    }

    /**
     * Called once, from onCreate after the layout is set; the text is not refreshed afterwards.
     */
    protected abstract String getBodyText();
}
