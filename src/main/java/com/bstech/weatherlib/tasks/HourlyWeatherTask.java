package com.bstech.weatherlib.tasks;

import android.content.Context;

import com.bstech.weatherlib.models.HourlyWeather;
import com.bstech.weatherlib.models.LocationModel;

import java.util.ArrayList;
import java.util.List;

import listener.WeatherDataListener;

import org.json.JSONArray;
import org.json.JSONException;

/** Fetches the hourly forecast, saved as KEY_hourly.json; a fresh saved one is reused unless forced. */
public class HourlyWeatherTask {
    public static void execute(Context context, String provider, LocationModel model, boolean force) {
        Context app = context.getApplicationContext();
        WeatherTask.run(() -> WeatherTask.load(app, provider, "/forecasts/v1/hourly/12hour/" + model.getLocationKey(),
                        WeatherTask.file(app, model.getKey(), "hourly"), !force, HourlyWeatherTask::parse),
                result -> {
                    WeatherDataListener listener = WeatherTask.listener(model);
                    if (listener != null) {
                        listener.onHourlyWeatherPackage(result, model);
                    }
                });
    }

    /** The saved hourly forecast of the key, or null. */
    public static List<HourlyWeather> load(Context context, String key) {
        return WeatherTask.read(WeatherTask.file(context, key, "hourly"), HourlyWeatherTask::parse);
    }

    private static List<HourlyWeather> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<HourlyWeather> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(HourlyWeather.fromJson(array.getJSONObject(i)));
        }
        return list;
    }
}
