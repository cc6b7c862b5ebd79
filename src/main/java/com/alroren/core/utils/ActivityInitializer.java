/*
 * Wraps an activity so that init logs one screen view through AnalyticsLogger, named by the
 * activity's simple class name.
 */
package com.alroren.core.utils;

import android.app.Activity;

/** Sets up an activity of the app as it is created. */
public class ActivityInitializer {
    private final Activity activity;

    public ActivityInitializer(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        AnalyticsLogger.logScreen(activity.getClass().getSimpleName());
    }
}
