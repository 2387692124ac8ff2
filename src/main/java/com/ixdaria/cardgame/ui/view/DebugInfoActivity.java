/*
 * Debug screen titled "Debug Info" whose body, given by overriding DebugTextActivity's
 * getBodyText, is the support email dispatcher's pretty debug text.
 */
package com.ixdaria.cardgame.ui.view;

import android.os.Bundle;

/**
 * Debug screen showing the debug text that a support email attaches (debugInfo.txt).
 */
public class DebugInfoActivity extends DebugTextActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Debug Info");
        }
    }

    @Override
    protected String getBodyText() {
        try {
            return EmailDispatcher.supportEmailDispatcher().generatePrettyDebugText();
        } catch (Throwable t) {
            return "Debug info unavailable: " + t;
        }
    }
}
