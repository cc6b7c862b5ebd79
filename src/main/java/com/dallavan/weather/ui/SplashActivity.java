/*
 * Sends every launch on to MainActivity. Before that, it marks unit setup as pending when
 * "open_app_count" is still 0 or unset.
 */
package com.dallavan.weather.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dallavan.weather.utils.AppPreferences;

/** The launcher: marks setup pending on the first launch, then opens MainActivity. */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences prefs = AppPreferences.getInstance();
        if (prefs.getInt("open_app_count", 0) == 0) {
            prefs.putBoolean("setup_unit_value", true);
        }
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the splash off the back stack, so Back from MainActivity does not return
        // to it.
        finish();
    }
}
