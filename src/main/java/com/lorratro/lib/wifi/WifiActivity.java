/*
 * Opens the system Wi-Fi settings screen as soon as it is created, then finishes at once so no
 * screen of its own stays on the back stack.
 */
package com.lorratro.lib.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Handles com.lorratro.lib.action.WIFI: sends the user to the system's Wi-Fi settings to join the
 * scanner's network.
 */
public class WifiActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        finish();
    }
}
