/*
 * Lets the user pick Celsius or Fahrenheit inside the MenuFragment frame and writes the choice to
 * "is_celsius_unit" as soon as it changes. The Runnable given to newInstance runs after the screen
 * closes, so the caller can redraw in the new unit.
 */
package com.dallavan.weather.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dallavan.weather.utils.AppPreferences;
import com.lux.weather.forecast.accu.top.R;

/** The temperature unit; runs its callback when it closes. */
public class ProgressFragment extends MenuFragment {
    public ProgressFragment() {
        super(R.string.unit, R.layout.menu_unit);
    }

    public static ProgressFragment newInstance(Runnable onClose) {
        ProgressFragment fragment = new ProgressFragment();
        fragment.onClose = onClose;
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        AppPreferences prefs = AppPreferences.getInstance();
        RadioGroup group = view.findViewById(R.id.radio_unit);
        // Checking before the listener is set keeps the initial value from being written; no
        // stored value means Fahrenheit.
        group.check(prefs.getBoolean("is_celsius_unit", false) ? R.id.radio_celsius : R.id.radio_fahrenheit);
        group.setOnCheckedChangeListener((radioGroup, id) -> prefs.putBoolean("is_celsius_unit", id == R.id.radio_celsius));
    }
}
