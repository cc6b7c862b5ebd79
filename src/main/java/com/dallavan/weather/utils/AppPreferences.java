/*
 * Wraps one private SharedPreferences file, "weather_prefs", with typed getters and setters. Every
 * constructor call makes the new object the one getInstance returns. All instances read and write
 * the same file, so replacing the instance changes no stored values.
 */
package com.dallavan.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one SharedPreferences file; the last instance made is the shared one. */
public class AppPreferences {
    private static AppPreferences instance;
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Going through the application context keeps this object from holding on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences("weather_prefs", Context.MODE_PRIVATE);
        instance = this;
    }

    /**
     * Returns null until some AppPreferences has been constructed.
     */
    public static AppPreferences getInstance() {
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
