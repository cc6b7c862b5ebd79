/*
 * Draws the home location's saved weather into app widgets; onUpdate and outside callers both go
 * through the static updateWidget, which picks what to draw from the component's class name. Daily
 * and Hourly widgets get forecast text, and every other subclass gets a clock plus current
 * temperature and condition. The static flags reloadData and updateTimeOnly are shared by all
 * widget kinds and change what the next updateWidget call draws, so they must be set before that
 * call; they stay as set until something changes them. onEnabled asks WeatherService to reload
 * widget data.
 */
package com.dallavan.weather.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.DailyWeather;
import com.bstech.weatherlib.models.HourlyWeather;
import com.bstech.weatherlib.tasks.CurrentConditionTask;
import com.bstech.weatherlib.tasks.DailyWeatherTask;
import com.bstech.weatherlib.tasks.HourlyWeatherTask;
import com.dallavan.weather.MyApplication;
import com.dallavan.weather.services.WeatherService;
import com.dallavan.weather.utils.AppPreferences;
import com.dallavan.weather.utils.WeatherUtils;
import com.lux.weather.forecast.accu.top.R;

import java.util.List;

/** The widgets draw the saved home weather: clock widgets the time and current weather, Daily the days, Hourly the hours. */
public class BaseWidget extends AppWidgetProvider {
    /** Set by the caller before updateWidget: more data is on its way. */
    public static boolean reloadData = false;
    /** Set by the caller before updateWidget: only the clock changes. */
    public static boolean updateTimeOnly = false;
    /**
     * Layout resource chosen by the subclass; each onUpdate inflates a fresh RemoteViews from it.
     */
    private final int layout;

    protected BaseWidget(int layout) {
        this.layout = layout;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // The ids passed in are not used: updateWidget looks up every placed id of this class
        // itself, so all instances of the kind are redrawn together.
        updateWidget(manager, new ComponentName(context, getClass()), new RemoteViews(context.getPackageName(), layout));
    }

    /** The first widget of a kind is placed: fetch fresh data for it. */
    @Override
    public void onEnabled(Context context) {
        try {
            // Catches the RuntimeException Android throws when a background service start is
            // refused, so placing a widget cannot crash the app.
            context.startService(new Intent(context, WeatherService.class).setAction(WeatherService.ACTION_RELOAD_WIDGET));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Draws into views and pushes them to every placed widget of the component; false when none is placed. */
    public static boolean updateWidget(AppWidgetManager manager, ComponentName component, RemoteViews views) {
        int[] ids = manager.getAppWidgetIds(component);
        // With no placed widget of this kind, nothing is drawn and the caller gets false.
        if (ids.length == 0) {
            return false;
        }
        Context context = MyApplication.getContext();
        String kind = component.getClassName();
        // On a time-only tick, partiallyUpdateAppWidget merges just the clock text into the shown
        // views, leaving location and weather as they were; the time is passed in seconds with
        // pattern HH:mm.
        if (updateTimeOnly) {
            views.setTextViewText(R.id.text_time, WeatherUtils.formatTime(System.currentTimeMillis() / 1000, "HH:mm"));
            manager.partiallyUpdateAppWidget(ids, views);
            return true;
        }
        views.setTextViewText(R.id.text_location, AppPreferences.getInstance().getString("cur_location_name", ""));
        // The match is on the exact class name, so only these two kinds get forecast text; 4x1,
        // 4x2, 4x4, Bg1 and Bg2 fall to the clock branch below.
        if (kind.equals(WeatherWidgetDaily.class.getName())) {
            // A null load leaves the text empty instead of failing.
            List<DailyWeather> daily = DailyWeatherTask.load(context, "home");
            views.setTextViewText(R.id.text_daily, daily == null ? "" : WeatherUtils.formatDaily(daily));
        } else if (kind.equals(WeatherWidgetHourly.class.getName())) {
            List<HourlyWeather> hourly = HourlyWeatherTask.load(context, "home");
            views.setTextViewText(R.id.text_hourly, hourly == null ? "" : WeatherUtils.formatHourly(hourly));
        } else {
            CurrentCondition current = CurrentConditionTask.load(context, "home");
            views.setTextViewText(R.id.text_time, WeatherUtils.formatTime(System.currentTimeMillis() / 1000, "HH:mm"));
            // Without saved current weather, the temperature shows -- and the condition stays
            // blank.
            views.setTextViewText(R.id.text_temperature, current == null ? "--" : WeatherUtils.formatTemperature(current.temperature));
            String condition = current == null ? "" : current.text;
            // While more data is on its way, " · " and the updating string are appended, so a
            // condition of Rain becomes "Rain · " followed by that string.
            views.setTextViewText(R.id.text_condition, reloadData ? condition + " · " + context.getString(R.string.updating) : condition);
        }
        // A full update replaces the earlier views, so every field of this kind must be set above.
        manager.updateAppWidget(ids, views);
        return true;
    }
}
