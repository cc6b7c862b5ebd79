package com.bstech.weatherlib.tasks;

import android.content.Context;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.LocationModel;

import listener.WeatherDataListener;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the current condition, saved as KEY_current.json. */
public class CurrentConditionTask {
    public static void execute(Context context, String provider, LocationModel model) {
        Context app = context.getApplicationContext();
        WeatherTask.run(() -> WeatherTask.load(app, provider, "/currentconditions/v1/" + model.getLocationKey(),
                        WeatherTask.file(app, model.getKey(), "current"), false, CurrentConditionTask::parse),
                result -> {
                    WeatherDataListener listener = WeatherTask.listener(model);
                    if (listener != null) {
                        listener.onCurrentConditionPackage(result, model);
                    }
                });
    }

    /** The saved current condition of the key, or null. */
    public static CurrentCondition load(Context context, String key) {
        return WeatherTask.read(WeatherTask.file(context, key, "current"), CurrentConditionTask::parse);
    }

    private static CurrentCondition parse(String body) throws JSONException {
        return CurrentCondition.fromJson(new JSONObject(body));
    }
}
