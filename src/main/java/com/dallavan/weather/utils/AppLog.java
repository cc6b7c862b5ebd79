/*
 * Thin wrappers over android.util.Log: debug logs at debug level, log at info level.
 */
package com.dallavan.weather.utils;

import android.util.Log;

public class AppLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
