/*
 * Checks what WeatherService produces: notification 111 with the current weather, notification 112
 * from the daily warning alarm, widget contents, and the refetch driven by the time tick. Each
 * test extends Host, starts the server and clears MainActivity's statics in setUp. It then drives
 * the service directly through onStartCommand or listener callbacks, and waits with runUntil for
 * results fetched through the server.
 */
package com.dallavan.weather;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.LocationModel;
import com.bstech.weatherlib.tasks.CurrentConditionTask;
import com.dallavan.weather.receiver.AlarmReceiver;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.WeatherUtils;
import com.dallavan.weather.widget.BaseWidget;
import com.dallavan.weather.widget.WeatherWidgetBg2;
import com.dallavan.weather.widget.WeatherWidgetDaily;
import com.dallavan.weather.widget.WeatherWidgetHourly;
import com.lux.weather.forecast.accu.top.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceOutputsTest extends Host {
    private Application app;
    private AppPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server();
        // Activities left by earlier tests would otherwise still be marked visible.
        noActivity();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Calls onStartCommand directly with a location at 48.85, 2.35, so asserts right after a start
     * see what the action did synchronously.
     */
    private void start(String action) {
        service().onStartCommand(new Intent(app, WeatherService.class).setAction(action)
                .putExtra("LocationModel", new LocationModel(48.85, 2.35)), 0, 1);
    }

    @Test
    public void theWeatherNotificationShowsPlaceTemperatureAndConditionUntilStopped() throws Exception {
        prefs.putBoolean("enable_notification", true);
        start(WeatherService.ACTION_WEATHER_HOME);
        // Waits until the fetch has posted notification 111; the expected values come from the
        // saved home condition.
        runUntil(() -> notifications.getNotification(111) != null);
        CurrentCondition current = CurrentConditionTask.load(app, "home");
        Notification notification = notifications.getNotification(111);
        // The title is the coordinates formatted as 48.85N 2.35E, two spaces, then the
        // temperature.
        assertEquals("48.85N 2.35E  " + WeatherUtils.formatTemperature(current.temperature),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(current.text, notification.extras.getString(Notification.EXTRA_TEXT));
        // Reload and stop are checked without running the looper, so both act within
        // onStartCommand.
        start(WeatherService.ACTION_RELOAD_NOTIFICATION);
        assertEquals(app.getString(R.string.updating), notifications.getNotification(111).extras.getString(Notification.EXTRA_SUB_TEXT));
        start(WeatherService.ACTION_STOP_NOTIFICATION);
        assertNull(notifications.getNotification(111));
    }

    @Test
    public void atPositionTwoTheNotificationWaitsForTheDays() {
        prefs.putBoolean("enable_notification", true);
        // Position 2 makes the notification wait for both current and daily results; a null daily
        // result still counts as arrived.
        prefs.putInt("notification_position", 2);
        WeatherService service = service();
        CurrentCondition current = new CurrentCondition();
        current.text = "Rain";
        service.onCurrentConditionPackage(current, new LocationModel());
        assertNull(notifications.getNotification(111));
        service.onDailyWeatherPackage(null, new LocationModel());
        assertEquals("Rain", notifications.getNotification(111).extras.getString(Notification.EXTRA_TEXT));
        current.text = "Snow";
        // A fresh service remembers nothing from the first one, so the reverse order, days then
        // current, is checked from scratch.
        service = Robolectric.buildService(WeatherService.class).create().get();
        service.onDailyWeatherPackage(null, new LocationModel());
        service.onCurrentConditionPackage(current, new LocationModel());
        assertEquals("Snow", notifications.getNotification(111).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theDailyAlarmHasTheServiceNotifyTheWeatherWhileTheWarningIsOn() throws Exception {
        AlarmReceiver.scheduleWarningAlarm(app, 7);
        // The scheduled warning alarm must repeat every AlarmManager.INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().interval);
        prefs.putBoolean("enable_warning_notification", false);
        new AlarmReceiver().onReceive(app, new Intent());
        // With the warning turned off, the receiver starts no service at all.
        assertNull(shadowOf(app).peekNextStartedService());
        prefs.putBoolean("enable_warning_notification", true);
        new AlarmReceiver().onReceive(app, new Intent());
        // runUntil delivers the started service intent; notification 112's text must begin with
        // the saved temperature.
        runUntil(() -> notifications.getNotification(112) != null);
        String text = notifications.getNotification(112).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text.startsWith(WeatherUtils.formatTemperature(CurrentConditionTask.load(app, "home").temperature)));
    }

    @Test
    public void placedWidgetsShowTheSavedHomeWeatherAndTheTickRedrawsOnlyTheClock() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int clock = widgets.createWidget(WeatherWidgetBg2.class, R.layout.weather_widget_bg_2);
        int daily = widgets.createWidget(WeatherWidgetDaily.class, R.layout.weather_widget_daily);
        int hourly = widgets.createWidget(WeatherWidgetHourly.class, R.layout.weather_widget_hourly);
        // Waits for complete data: five day lines, twelve hour lines, a temperature in °F, and a
        // condition without · so reloadData is off again.
        runUntil(() -> text(widgets, daily, R.id.text_daily).split("\n").length == 5
                && text(widgets, hourly, R.id.text_hourly).split("\n").length == 12
                && text(widgets, clock, R.id.text_temperature).endsWith("°F")
                && !text(widgets, clock, R.id.text_condition).contains("·"));
        assertEquals("Lyon, France", text(widgets, clock, R.id.text_location));
        // A tick redraws only the clock, so the temperature must survive it, and updateTimeOnly
        // must be false afterwards so later updates draw everything again.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(getMainLooper()).idle();
        assertTrue(text(widgets, clock, R.id.text_temperature).endsWith("°F"));
        assertTrue(!BaseWidget.updateTimeOnly);
        // The reload action marks the clock widget at once, before any fetch returns: the
        // condition must end with the updating string.
        start(WeatherService.ACTION_RELOAD_WIDGET);
        assertTrue(text(widgets, clock, R.id.text_condition).endsWith(app.getString(R.string.updating)));
    }

    /**
     * Reads a text field from the view Robolectric holds for the given widget id.
     */
    private static String text(ShadowAppWidgetManager widgets, int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    @Test
    public void theTickRefetchesAtMostEvery30MinutesAndOfflineOnlyRedraws() throws Exception {
        service();
        // A last update 29 minutes ago is too recent, so after the tick no city name may have been
        // stored.
        prefs.putLong("last_time_update", System.currentTimeMillis() - 29 * 60_000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The sleep gives any fetch the tick started time to arrive, so the null check below means
        // something.
        Thread.sleep(300);
        runUntil(() -> true);
        assertNull(prefs.getString("cur_city_name", null));
        // At 30 minutes the tick refetches, storing city Lyon and a home condition.
        prefs.putLong("last_time_update", System.currentTimeMillis() - 30 * 60_000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runUntil(() -> "Lyon".equals(prefs.getString("cur_city_name", null)) && CurrentConditionTask.load(app, "home") != null);

        // With no active network, the tick toasts network_not_found instead of fetching, yet still
        // sets last_time_update above zero.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.putLong("last_time_update", 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getLong("last_time_update", 0) > 0);
    }
}
