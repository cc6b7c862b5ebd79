/*
 * scheduleWarningAlarm registers a repeating daily RTC_WAKEUP alarm that broadcasts to this
 * receiver. onReceive checks the warning preference and starts WeatherService with
 * ACTION_NOTIFY_WARNING.
 */
package com.dallavan.weather.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppPreferences;

import java.util.Calendar;

/** The daily warning alarm: while the warning is on, it has WeatherService notify the weather. */
public class AlarmReceiver extends BroadcastReceiver {
    /** Sets the daily alarm at the hour, from the next time that hour comes. */
    public static void scheduleWarningAlarm(Context context, int hour) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // At 09:30 with hour 7, 07:00 today has passed, so the first alarm is 07:00 tomorrow; a
        // time exactly equal to now also moves a day.
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Request code 0 and the same intent every time, so FLAG_UPDATE_CURRENT reuses the
        // PendingIntent and setRepeating replaces the earlier alarm instead of adding one.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to true, as in CallbackFragment, so an unset preference still notifies.
        if (AppPreferences.getInstance().getBoolean("enable_warning_notification", true)) {
            try {
                context.startService(new Intent(context, WeatherService.class)
                        .setAction(WeatherService.ACTION_NOTIFY_WARNING));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
