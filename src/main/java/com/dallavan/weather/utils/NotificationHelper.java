/*
 * Builds the notifications WeatherService posts. On Android O and later the constructor registers
 * two channels: a low-importance one for the service and weather notifications and a
 * default-importance one for warnings. Every builder shares the small icon and a tap action that
 * opens SplashActivity. The create methods only return Notification objects for the caller to
 * post. showWarningNotification posts its own under WARNING_ID, so a new warning replaces the
 * previous one.
 */
package com.dallavan.weather.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.HourlyWeather;
import com.dallavan.weather.ui.SplashActivity;
import com.lux.weather.forecast.accu.top.R;

/** The service's notifications: its own, the weather one and the daily warning. */
public class NotificationHelper {
    private static final String CHANNEL_WEATHER = "weather";
    private static final String CHANNEL_WARNING = "weather_warning";
    public static final int WARNING_ID = 112;
    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and earlier versions ignore the channel id;
        // registering an existing channel again does not reset its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_WEATHER,
                    context.getString(R.string.notification), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_WARNING,
                    context.getString(R.string.warning), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public Notification createServiceNotification() {
        return builder(CHANNEL_WEATHER).setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.service_running)).build();
    }

    /**
     * Carries only the icon and the tap action, with no title or text.
     */
    public Notification createEmptyNotification() {
        return builder(CHANNEL_WEATHER).build();
    }

    /** The place, the temperature in the stored unit and the condition; reload shows it is updating. */
    public Notification createWeatherNotification(CurrentCondition condition, boolean reload) {
        // The title falls back to the app name when no "cur_location_name" is stored.
        String place = AppPreferences.getInstance().getString("cur_location_name", context.getString(R.string.app_name));
        // With Celsius stored, a place of Oslo and 21.4 °C, the title reads "Oslo  21°C"; ongoing
        // keeps the user from swiping it away.
        NotificationCompat.Builder builder = builder(CHANNEL_WEATHER)
                .setContentTitle(place + "  " + WeatherUtils.formatTemperature(condition.temperature))
                .setContentText(condition.text)
                .setOngoing(true);
        if (reload) {
            builder.setSubText(context.getString(R.string.updating));
        }
        return builder.build();
    }

    /** The weather now and in the next hour, when known. */
    public void showWarningNotification(CurrentCondition condition, HourlyWeather nextHour) {
        // Nothing is posted without a current condition.
        if (condition == null) {
            return;
        }
        String text = WeatherUtils.formatTemperature(condition.temperature) + ", " + condition.text;
        // With Celsius stored, the text becomes, for example, "18°C, Sunny; 14:00: 20°C, Cloudy";
        // without a next hour only the part before the semicolon remains.
        if (nextHour != null) {
            text += "; " + WeatherUtils.formatTime(nextHour.time, "HH:mm") + ": "
                    + WeatherUtils.formatTemperature(nextHour.temperature) + ", " + nextHour.text;
        }
        manager.notify(WARNING_ID, builder(CHANNEL_WARNING).setContentTitle(context.getString(R.string.warning_title))
                .setContentText(text).setAutoCancel(true).build());
    }

    private NotificationCompat.Builder builder(String channel) {
        // Request code 0 and the same intent give every notification the same PendingIntent;
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(open);
    }
}
