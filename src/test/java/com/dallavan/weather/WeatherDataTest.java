/*
 * Checks the weather service and the library's fetch tasks without an activity, against the host's
 * server, by what they save and what they hand to listeners. Each test registers a Recorder in
 * ListenerRegistry under a key: a tab name, "home" or a location key. It then starts the work and
 * drives the loopers with runUntil until the recorder's lists fill. Saved answers are files in
 * HttpClient.getDataDir, reached through saved(), and their modification times decide whether a
 * saved answer is reused or the server is asked again.
 */
package com.dallavan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.LocationModel;
import com.bstech.weatherlib.tasks.CurrentConditionTask;
import com.bstech.weatherlib.tasks.HourlyWeatherTask;
import com.bstech.weatherlib.tasks.LocationKeyTask;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.WeatherUtils;

import java.io.File;
import java.util.List;

import listener.ListenerRegistry;
import network.HttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest extends Host {
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server();
        noActivity();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance();
    }

    private File saved(String name) {
        return new File(HttpClient.getDataDir(app), name);
    }

    @Test
    public void homeWeatherFindsTheKeyThenFetchesSavesAndRoutesEachPart() throws Exception {
        Recorder page = new Recorder();
        ListenerRegistry.getInstance().register(page, "tab_home");
        // The service is called directly rather than started, with the home action and a model for
        // 48.85, 2.35. Results for the home tab reach the "tab_home" listener.
        service().onStartCommand(new Intent(app, WeatherService.class).setAction(WeatherService.ACTION_WEATHER_HOME)
                .putExtra("LocationModel", new LocationModel(48.85, 2.35)), 0, 1);
        runUntil(() -> !page.current.isEmpty() && !page.hourly.isEmpty() && !page.daily.isEmpty());

        LocationModel home = WeatherUtils.fromJson(prefs.getString("home_location_model", null));
        // The expected key for 48.85, 2.35 is 4885_235, and the name saved for it is the
        // coordinates with hemisphere letters.
        assertEquals("4885_235", home.getLocationKey());
        assertEquals("48.85N 2.35E", prefs.getString("cur_location_name", null));
        CurrentCondition current = (CurrentCondition) page.current.get(0);
        // The delivered current condition must match the one saved under "home", so what is
        // fetched and what is saved agree.
        assertEquals(current.text, CurrentConditionTask.load(app, "home").text);
        assertEquals(12, ((List<?>) page.hourly.get(0)).size());
        assertEquals(5, ((List<?>) page.daily.get(0)).size());
        assertTrue(saved("home_hourly.json").exists() && saved("home_daily.json").exists());
    }

    @Test
    public void withoutAHomeModelTheServiceLocatesByIpUnlessTheSavedHomeIsUnderAMinuteOld() throws Exception {
        // A newly created home_current.json counts as fresh, so this reload must not locate: after
        // a fixed sleep and one looper pass, no city has been saved.
        assertTrue(saved("home_current.json").createNewFile());
        WeatherService service = service();
        service.onStartCommand(new Intent(WeatherService.ACTION_RELOAD_DATA), 0, 1);
        Thread.sleep(300);
        runUntil(() -> true);
        assertNull(prefs.getString("cur_city_name", null));

        // Backdated by 61 seconds, the file is past the one-minute window, so the same reload now
        // locates by IP and saves Lyon together with its current condition.
        assertTrue(saved("home_current.json").setLastModified(System.currentTimeMillis() - 61_000));
        service.onStartCommand(new Intent(WeatherService.ACTION_RELOAD_DATA), 0, 1);
        runUntil(() -> "Lyon, France".equals(prefs.getString("cur_location_name", null)));
        assertEquals("Lyon", prefs.getString("cur_city_name", null));
        assertNotNull(CurrentConditionTask.load(app, "home"));
    }

    @Test
    public void hourlyReusesAFreshSavedAnswerUnlessForced() throws Exception {
        LocationModel model = new LocationModel("4885_235", "Paris", null, 1);
        Recorder listener = new Recorder();
        ListenerRegistry.getInstance().register(listener, "4885_235");
        HourlyWeatherTask.execute(app, MyApplication.provider, model, false);
        runUntil(() -> listener.hourly.size() == 1);
        // With the server unreachable, an unforced repeat still delivers a non-null answer from
        // the saved file, while the forced call asks the server and delivers null.
        unreachable(true);
        HourlyWeatherTask.execute(app, MyApplication.provider, model, false);
        runUntil(() -> listener.hourly.size() == 2);
        assertNotNull(listener.hourly.get(1));
        HourlyWeatherTask.execute(app, MyApplication.provider, model, true);
        runUntil(() -> listener.hourly.size() == 3);
        assertNull(listener.hourly.get(2));

        // At 31 minutes old the saved hourly answer no longer counts as fresh, so even an unforced
        // call goes to the unreachable server and yields null.
        assertTrue(saved("4885_235_hourly.json").setLastModified(System.currentTimeMillis() - 31 * 60_000));
        HourlyWeatherTask.execute(app, MyApplication.provider, model, false);
        runUntil(() -> listener.hourly.size() == 4);
        assertNull(listener.hourly.get(3));
    }

    @Test
    public void anUnreachableServerEndsInOnFailedOrANullResult() throws Exception {
        unreachable(true);
        boolean[] failed = new boolean[1];
        LocationKeyTask.execute(app, MyApplication.provider, new LocationModel(1, 2), new LocationKeyTask.Callback() {
            @Override
            public void onFailed() {
                failed[0] = true;
            }

            @Override
            public void onSuccess(LocationModel model) {
            }
        });
        Recorder listener = new Recorder();
        ListenerRegistry.getInstance().register(listener, "home");
        // The current-condition task reports to the "home" listener here even though the model's
        // key is 100_200. On failure it delivers one null and writes no home_current.json.
        CurrentConditionTask.execute(app, MyApplication.provider, new LocationModel("100_200", null, null, 0));
        runUntil(() -> failed[0] && listener.current.size() == 1);
        assertNull(listener.current.get(0));
        assertFalse(saved("home_current.json").exists());
    }
}
