/*
 * Holds one hour's forecast read by fromJson from time, text and temp; a missing key yields 0, an
 * empty string or NaN, not an exception.
 */
package com.bstech.weatherlib.models;

import org.json.JSONObject;

/** The forecast for one hour. Temperatures are in °C. */
public class HourlyWeather {
    /** Seconds since the epoch. */
    public long time;
    public String text;
    public double temperature;

    public static HourlyWeather fromJson(JSONObject json) {
        HourlyWeather hourly = new HourlyWeather();
        hourly.time = json.optLong("time");
        hourly.text = json.optString("text");
        hourly.temperature = json.optDouble("temp");
        return hourly;
    }
}
