/*
 * Binds the shared WeatherTask flow to the current-conditions path. execute always fetches,
 * without reusing a saved copy, and saves the body under the model's key. The parsed condition
 * goes to the listener's onCurrentConditionPackage, and load reads the saved copy back through the
 * same parser.
 */
package com.bstech.weatherlib.tasks;

import android.content.Context;

import com.bstech.weatherlib.models.CurrentCondition;
import com.bstech.weatherlib.models.LocationModel;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the current condition, saved as KEY_current.json. */
public class CurrentConditionTask {
    public static void execute(Context context, String provider, LocationModel model) {
        WeatherTask.execute(context, provider, model, "/currentconditions/v1/", "current", false,
                CurrentConditionTask::parse, (listener, result) -> listener.onCurrentConditionPackage(result, model));
    }

    /** The saved current condition of the key, or null. */
    public static CurrentCondition load(Context context, String key) {
        return WeatherTask.read(WeatherTask.file(context, key, "current"), CurrentConditionTask::parse);
    }

    private static CurrentCondition parse(String body) throws JSONException {
        return CurrentCondition.fromJson(new JSONObject(body));
    }
}
