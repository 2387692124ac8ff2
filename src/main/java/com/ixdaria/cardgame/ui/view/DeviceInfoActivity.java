/*
 * Debug screen titled "Device Info" whose body, given by overriding DebugTextActivity's
 * getBodyText, is AndroidUtils' device information rendered with indent 2.
 */
package com.ixdaria.cardgame.ui.view;

import android.os.Bundle;

import com.ixdaria.android.AndroidUtils;

/**
 * Debug screen showing the device information (AndroidUtils.getDeviceInfo).
 */
public class DeviceInfoActivity extends DebugTextActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Device Info");
        }
    }

    @Override
    protected String getBodyText() {
        try {
            return AndroidUtils.getDeviceInfo().toString(2);
        } catch (Throwable t) {
            return "Device info unavailable: " + t;
        }
    }
}
