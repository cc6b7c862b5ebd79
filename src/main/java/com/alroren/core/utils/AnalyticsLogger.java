/*
 * Writes events and screen names to Logcat at info level under one tag; a Bundle is appended
 * through its toString, and nothing is sent elsewhere.
 */
package com.alroren.core.utils;

import android.os.Bundle;
import android.util.Log;

/** Logs analytics events and screens to the log. */
public class AnalyticsLogger {
    private static final String TAG = "Analytics";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, Bundle params) {
        Log.i(TAG, event + " " + params);
    }

    public static void logScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }
}
