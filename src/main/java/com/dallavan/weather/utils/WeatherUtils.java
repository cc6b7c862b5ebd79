/*
 * Collects helpers shared by the screens and the service: LocationModel conversion to and from
 * JSON, the saved-locations list in preferences, network and geocoder lookups, the custom
 * wallpaper file, and text formatting for temperatures, times and forecast lists. Saved locations
 * live under "saved_locations" as a JSON array. Each element is a JSON object turned into a
 * string, built by toJson and read back by fromJson. Every temperature is formatted in the unit
 * stored under "is_celsius_unit".
 */
package com.dallavan.weather.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bstech.weatherlib.models.DailyWeather;
import com.bstech.weatherlib.models.HourlyWeather;
import com.bstech.weatherlib.models.LocationModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils {
    /** The file in getFilesDir() that holds the user's own wallpaper. */
    public static final String CUSTOM_WALLPAPER = "custom_wallpaper.png";

    /**
     * A null name, key or type is left out of the object, because org.json's put removes the key
     * for a null value; fromJson then reads it back as null.
     */
    public static String toJson(LocationModel model) throws JSONException {
        return new JSONObject()
                .put("name", model.name)
                .put("locationType", model.locationType)
                .put("lat", model.getLatitude())
                .put("lon", model.getLongitude())
                .put("locationKey", model.getLocationKey())
                .put("type", model.getType())
                .put("position", model.getPosition())
                .toString();
    }

    public static LocationModel fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // lat and lon are required, so a missing one throws JSONException; every other field falls
        // back to null or 0.
        LocationModel model = new LocationModel(object.getDouble("lat"), object.getDouble("lon"));
        model.name = object.optString("name", null);
        model.locationType = object.optInt("locationType");
        model.setLocationKey(object.optString("locationKey", null));
        model.setType(object.optString("type", null));
        // The stored position becomes the index; loadLocations then overwrites it with the list
        // order.
        model.setIndex(object.optInt("position"));
        return model;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The geocoded place name of the point, or null if none is found. */
    public static String getLocationName(Context context, double lat, double lon) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // Prefers the locality and falls back to the feature name, which may itself be
                // null.
                return address.getLocality() != null ? address.getLocality() : address.getFeatureName();
            }
        } catch (Exception e) {
            // Any geocoder failure is logged and ends in a null result.
            e.printStackTrace();
        }
        return null;
    }

    /** The saved locations, pages 1 and on. */
    public static List<LocationModel> loadLocations(Context context) {
        List<LocationModel> locations = new ArrayList<>();
        try {
            // Constructing AppPreferences here also makes it the shared getInstance object; when
            // nothing is stored the text is "[]", which gives an empty list.
            JSONArray array = new JSONArray(new AppPreferences(context).getString("saved_locations", "[]"));
            for (int i = 0; i < array.length(); i++) {
                // Each element is a string holding one toJson object, so it is parsed a second
                // time here.
                LocationModel model = fromJson(array.getString(i));
                // The index follows list order, so the first saved location is page 1.
                model.setIndex(i + 1);
                locations.add(model);
            }
        } catch (JSONException e) {
            // A bad entry stops the loop; the locations read before it are still returned.
            e.printStackTrace();
        }
        return locations;
    }

    public static void saveLocations(Context context, List<LocationModel> locations) throws JSONException {
        JSONArray array = new JSONArray();
        for (LocationModel model : locations) {
            array.put(toJson(model));
        }
        // Replaces the whole stored list; an empty list is stored as "[]".
        new AppPreferences(context).putString("saved_locations", array.toString());
    }

    /**
     * Linear scan over the array; an empty array gives false.
     */
    public static boolean containsIndex(int[] indices, int index) {
        for (int i : indices) {
            if (i == index) {
                return true;
            }
        }
        return false;
    }

    public static Bitmap getCustomWallpaper(Context context) {
        File file = new File(context.getFilesDir(), CUSTOM_WALLPAPER);
        // Returns null when no wallpaper file exists, and decodeFile also returns null for a file
        // it cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** A temperature given in °C, in the stored unit. */
    public static String formatTemperature(double celsius) {
        boolean isCelsius = AppPreferences.getInstance().getBoolean("is_celsius_unit", false);
        // Example: 20 °C with Fahrenheit stored gives 20 * 9 / 5 + 32 = 68, shown as "68°F"; 21.5
        // °C with Celsius stored rounds half up to "22°C". Fahrenheit is the default.
        return Math.round(isCelsius ? celsius : celsius * 9 / 5 + 32) + (isCelsius ? "°C" : "°F");
    }

    /** A time given in seconds since the epoch, in the pattern. */
    public static String formatTime(long seconds, String pattern) {
        // Seconds are multiplied by 1000 to give Date its milliseconds, and the time is shown in
        // the device's time zone; 3600 is 01:00 UTC.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /** One line an hour: time, temperature, condition. */
    public static String formatHourly(List<HourlyWeather> hourly) {
        StringBuilder text = new StringBuilder();
        for (HourlyWeather hour : hourly) {
            text.append(formatTime(hour.time, "HH:mm")).append("  ").append(formatTemperature(hour.temperature))
                    .append("  ").append(hour.text).append('\n');
        }
        // trim drops the trailing newline; an empty list gives "".
        return text.toString().trim();
    }

    /** One line a day: day, min / max, condition. */
    public static String formatDaily(List<DailyWeather> daily) {
        StringBuilder text = new StringBuilder();
        for (DailyWeather day : daily) {
            // "EEE dd" prints the short weekday and the day of the month, such as "Mon 05" in
            // English; the minimum comes before the maximum.
            text.append(formatTime(day.date, "EEE dd")).append("  ").append(formatTemperature(day.minTemperature))
                    .append(" / ").append(formatTemperature(day.maxTemperature)).append("  ").append(day.text).append('\n');
        }
        return text.toString().trim();
    }
}
