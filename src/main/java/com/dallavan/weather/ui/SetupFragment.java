/*
 * Shows the first-run unit choice. On Start it stores the chosen unit, clears the
 * "setup_unit_value" flag and tells the listener. Unlike the unit menu, changing the radio buttons
 * writes nothing; only Start saves.
 */
package com.dallavan.weather.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dallavan.weather.utils.AppPreferences;
import com.lux.weather.forecast.accu.top.R;

/** The first run's unit choice. */
public class SetupFragment extends Fragment {
    public interface SetupListener {
        void onSetupFinished();
    }

    private SetupListener listener;

    public static SetupFragment newInstance(SetupListener listener) {
        SetupFragment fragment = new SetupFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setup, container, false);
        AppPreferences prefs = AppPreferences.getInstance();
        RadioGroup group = root.findViewById(R.id.radio_unit);
        // Preselects the stored unit, or Fahrenheit when none is stored.
        group.check(prefs.getBoolean("is_celsius_unit", false) ? R.id.radio_celsius : R.id.radio_fahrenheit);
        root.findViewById(R.id.button_start).setOnClickListener(v -> {
            prefs.putBoolean("is_celsius_unit", group.getCheckedRadioButtonId() == R.id.radio_celsius);
            // false marks setup as done; SplashActivity sets it to true on the first launch.
            prefs.putBoolean("setup_unit_value", false);
            // With a null listener the choice is still saved, but nothing else happens.
            if (listener != null) {
                listener.onSetupFinished();
            }
        });
        return root;
    }
}
