/*
 * Binds WeatherTask to the hourly forecast path and parses its JSON array into HourlyWeather
 * items. With force true, reuse is off, so even a saved file younger than FRESH_MS is ignored and
 * the network is asked. The parsed list goes to onHourlyWeatherPackage of the listener under the
 * model's key.
 */
package com.bstech.weatherlib.tasks;

import android.content.Context;

import com.bstech.weatherlib.models.HourlyWeather;
import com.bstech.weatherlib.models.LocationModel;

import java.util.List;

import org.json.JSONException;

/** Fetches the hourly forecast, saved as KEY_hourly.json; a fresh saved one is reused unless forced. */
public class HourlyWeatherTask {
    public static void execute(Context context, String provider, LocationModel model, boolean force) {
        WeatherTask.execute(context, provider, model, "/forecasts/v1/hourly/12hour/", "hourly", !force,
                HourlyWeatherTask::parse, (listener, result) -> listener.onHourlyWeatherPackage(result, model));
    }

    /** The saved hourly forecast of the key, or null. */
    public static List<HourlyWeather> load(Context context, String key) {
        return WeatherTask.read(WeatherTask.file(context, key, "hourly"), HourlyWeatherTask::parse);
    }

    private static List<HourlyWeather> parse(String body) throws JSONException {
        return WeatherTask.list(body, HourlyWeather::fromJson);
    }
}
