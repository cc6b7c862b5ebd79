package com.bstech.weatherlib.tasks;

import android.content.Context;

import com.bstech.weatherlib.models.DailyWeather;
import com.bstech.weatherlib.models.LocationModel;

import java.util.ArrayList;
import java.util.List;

import listener.WeatherDataListener;

import org.json.JSONArray;
import org.json.JSONException;

/** Fetches the daily forecast, saved as KEY_daily.json; a fresh saved one is reused unless forced. */
public class DailyWeatherTask {
    public static void execute(Context context, String provider, LocationModel model, boolean force) {
        Context app = context.getApplicationContext();
        WeatherTask.run(() -> WeatherTask.load(app, provider, "/forecasts/v1/daily/5day/" + model.getLocationKey(),
                        WeatherTask.file(app, model.getKey(), "daily"), !force, DailyWeatherTask::parse),
                result -> {
                    WeatherDataListener listener = WeatherTask.listener(model);
                    if (listener != null) {
                        listener.onDailyWeatherPackage(result, model);
                    }
                });
    }

    /** The saved daily forecast of the key, or null. */
    public static List<DailyWeather> load(Context context, String key) {
        return WeatherTask.read(WeatherTask.file(context, key, "daily"), DailyWeatherTask::parse);
    }

    private static List<DailyWeather> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<DailyWeather> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(DailyWeather.fromJson(array.getJSONObject(i)));
        }
        return list;
    }
}
