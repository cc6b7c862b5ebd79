/*
 * Shows a notification switch inside the MenuFragment frame that mirrors the "enable_notification"
 * preference. Each toggle stores the new value and then asks WeatherService to start or stop its
 * notification.
 */
package com.dallavan.weather.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppPreferences;
import com.lux.weather.forecast.accu.top.R;

/** The weather notification switch. */
public class HelpFragment extends MenuFragment {
    public HelpFragment() {
        super(R.string.notification, R.layout.menu_notification);
    }

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        AppPreferences prefs = AppPreferences.getInstance();
        SwitchCompat switchNotification = view.findViewById(R.id.switch_notification);
        // Setting the checked state before the listener is attached keeps the initial value from
        // writing the preference or starting the service; with no stored value the switch starts
        // off.
        switchNotification.setChecked(prefs.getBoolean("enable_notification", false));
        switchNotification.setOnCheckedChangeListener((button, checked) -> {
            prefs.putBoolean("enable_notification", checked);
            Intent intent = new Intent(requireContext(), WeatherService.class).setAction(checked
                    ? WeatherService.ACTION_START_NOTIFICATION : WeatherService.ACTION_STOP_NOTIFICATION);
            // startService can throw, for example when the app may not start services from the
            // background; the failure is only logged and the preference keeps the new value.
            try {
                requireContext().startService(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }
}
