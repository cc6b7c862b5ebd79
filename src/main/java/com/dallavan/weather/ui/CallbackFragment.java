/*
 * Binds a switch and an hour picker to the warning preferences. Whenever either changes while the
 * warning is on, it reschedules the AlarmReceiver alarm. The title and layout go to MenuFragment's
 * constructor, and onClose is set only through newInstance.
 */
package com.dallavan.weather.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.dallavan.weather.receiver.AlarmReceiver;
import com.dallavan.weather.utils.AppPreferences;
import com.lux.weather.forecast.accu.top.R;

/** The daily warning: on or off, and its hour; runs its callback when it closes. */
public class CallbackFragment extends MenuFragment {
    public CallbackFragment() {
        super(R.string.warning, R.layout.menu_warning);
    }

    public static CallbackFragment newInstance(Runnable onClose) {
        CallbackFragment fragment = new CallbackFragment();
        fragment.onClose = onClose;
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        AppPreferences prefs = AppPreferences.getInstance();
        SwitchCompat switchWarning = view.findViewById(R.id.switch_warning);
        NumberPicker pickerHour = view.findViewById(R.id.picker_hour);
        pickerHour.setMinValue(0);
        pickerHour.setMaxValue(23);
        pickerHour.setValue(prefs.getInt("warning_time_of_day", 7));
        // Set before the listener is attached, so showing the saved state neither writes the
        // preference nor reschedules.
        switchWarning.setChecked(prefs.getBoolean("enable_warning_notification", true));
        switchWarning.setOnCheckedChangeListener((button, checked) -> {
            prefs.putBoolean("enable_warning_notification", checked);
            // Turning the warning off only saves false; the alarm stays registered and
            // AlarmReceiver skips it by reading the preference.
            if (checked) {
                AlarmReceiver.scheduleWarningAlarm(requireContext(), pickerHour.getValue());
            }
        });
        pickerHour.setOnValueChangedListener((picker, oldHour, hour) -> {
            prefs.putInt("warning_time_of_day", hour);
            // Each hour change reschedules at once, and the matching PendingIntent makes the new
            // hour replace the old alarm.
            if (switchWarning.isChecked()) {
                AlarmReceiver.scheduleWarningAlarm(requireContext(), hour);
            }
        });
    }
}
