/*
 * Holds the current weather read by fromJson from time, text, temp and humidity, using opt getters
 * so a missing key gives 0, NaN or an empty string instead of an exception.
 */
package com.bstech.weatherlib.models;

import org.json.JSONObject;

/** The weather now. Temperatures are in °C. */
public class CurrentCondition {
    /** Seconds since the epoch. */
    public long time;
    public String text;
    public double temperature;
    public int humidity;

    public static CurrentCondition fromJson(JSONObject json) {
        CurrentCondition condition = new CurrentCondition();
        condition.time = json.optLong("time");
        condition.text = json.optString("text");
        condition.temperature = json.optDouble("temp");
        condition.humidity = json.optInt("humidity");
        return condition;
    }
}
