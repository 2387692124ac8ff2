/*
 * Connects the shared main screen to Euchre's own options and statistics screens; each button
 * starts its activity with an explicit intent.
 */
package com.ixdaria.euchre.cardgame.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.euchre.cardgame.ui.options.EuchreOptionsActivity;
import com.ixdaria.euchre.statistics.EuchreStatisticsActivity;

public class EuchreMainActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Superclass setup runs first. Euchre's default preference values are then registered on
        // every creation of the activity.
        super.onCreate(savedInstanceState);

        // Register default preference values.
        EuchreOptionsActivity.registerDefaultValues(this);
    }

    @Override
    public void onOptionsButtonPressed() {
        Intent intent = new Intent(this, EuchreOptionsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStatisticsButtonPressed() {
        Intent intent = new Intent(this, EuchreStatisticsActivity.class);
        startActivity(intent);
    }
}
