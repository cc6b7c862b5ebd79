/*
 * Holds one static helper; invalidate only marks the decor view to be redrawn on the next frame.
 */
package com.alroren.core.utils;

import android.app.Activity;

public class ActivityUtils {
    /** Redraws the activity's window in place; the activity is not recreated. */
    public static void refresh(Activity activity) {
        activity.getWindow().getDecorView().invalidate();
    }
}
