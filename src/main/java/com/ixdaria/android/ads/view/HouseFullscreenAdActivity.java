/*
 * Shows the house fullscreen ad layout and wires its close button to end the activity. The button
 * then tells the injected FullscreenAdController that the fullscreen ad was dismissed.
 */
package com.ixdaria.android.ads.view;

import android.os.Bundle;
import android.widget.Button;

import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;

public class HouseFullscreenAdActivity extends AstarActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.house_fullscreen_ad);

        final Button closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> {
            // finish() only asks for the activity to close, so the lines after it still run in
            // this same click and notify the controller.
            finish();

            final FullscreenAdController fullscreenAdController = DependencyInjector.getObjectWithClass(FullscreenAdController.class);
            fullscreenAdController.fullscreenAdWasDismissed();
        });
    }
}
