/*
 * Holds one day's forecast read by fromJson from date, text, min and max; a missing key yields 0,
 * an empty string or NaN instead of an exception.
 */
package com.bstech.weatherlib.models;

import org.json.JSONObject;

/** The forecast for one day. Temperatures are in °C. */
public class DailyWeather {
    /** Seconds since the epoch. */
    public long date;
    public String text;
    public double minTemperature;
    public double maxTemperature;

    public static DailyWeather fromJson(JSONObject json) {
        DailyWeather daily = new DailyWeather();
        daily.date = json.optLong("date");
        daily.text = json.optString("text");
        daily.minTemperature = json.optDouble("min");
        daily.maxTemperature = json.optDouble("max");
        return daily;
    }
}
