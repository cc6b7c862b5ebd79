/*
 * Binds WeatherTask to the daily forecast path and parses its JSON array into DailyWeather items.
 * force is inverted into reuse, so execute with force false may return a saved file under FRESH_MS
 * old without any request. The list reaches onDailyWeatherPackage of the listener registered under
 * the model's key.
 */
package com.bstech.weatherlib.tasks;

import android.content.Context;

import com.bstech.weatherlib.models.DailyWeather;
import com.bstech.weatherlib.models.LocationModel;

import java.util.List;

import org.json.JSONException;

/** Fetches the daily forecast, saved as KEY_daily.json; a fresh saved one is reused unless forced. */
public class DailyWeatherTask {
    public static void execute(Context context, String provider, LocationModel model, boolean force) {
        WeatherTask.execute(context, provider, model, "/forecasts/v1/daily/5day/", "daily", !force,
                DailyWeatherTask::parse, (listener, result) -> listener.onDailyWeatherPackage(result, model));
    }

    /** The saved daily forecast of the key, or null. */
    public static List<DailyWeather> load(Context context, String key) {
        return WeatherTask.read(WeatherTask.file(context, key, "daily"), DailyWeatherTask::parse);
    }

    private static List<DailyWeather> parse(String body) throws JSONException {
        return WeatherTask.list(body, DailyWeather::fromJson);
    }
}
