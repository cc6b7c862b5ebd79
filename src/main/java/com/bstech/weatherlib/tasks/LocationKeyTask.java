/*
 * Searches the model's coordinates on a worker thread, then on the main thread writes the found
 * key, and a name when missing, into the same model and calls back. Nothing is saved and no
 * listener registry is involved.
 */
package com.bstech.weatherlib.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.bstech.weatherlib.models.LocationModel;

import network.HttpClient;

import org.json.JSONObject;

/** Finds the provider's location key, and a name if the model has none, for the model's lat/lon. */
public class LocationKeyTask {
    public interface Callback {
        void onFailed();

        void onSuccess(LocationModel model);
    }

    public static void execute(Context context, String provider, LocationModel model, Callback callback) {
        Context app = context.getApplicationContext();
        String path = "/locations/v1/cities/geoposition/search?q=" + model.getLatitude() + "," + model.getLongitude();
        WeatherTask.run(() -> WeatherTask.parse(HttpClient.fetch(WeatherTask.url(app, provider, path)), JSONObject::new),
                json -> {
                    // Any exception in the work, or a parse failure, arrives as null, and
                    // optString with a null fallback gives null for a missing key, so these and an
                    // empty key all end in onFailed.
                    String key = json == null ? null : json.optString("key", null);
                    if (TextUtils.isEmpty(key)) {
                        callback.onFailed();
                        return;
                    }
                    model.setLocationKey(key);
                    if (TextUtils.isEmpty(model.name)) {
                        model.name = json.optString("name");
                    }
                    callback.onSuccess(model);
                });
    }
}
