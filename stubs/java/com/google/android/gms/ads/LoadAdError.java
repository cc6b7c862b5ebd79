/* Stand-in for Google Mobile Ads, which is not served here: a plain ad for any real ad unit id,
 * a no-fill error for "none" or an empty id, answered on the main thread. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** Posts the answer for an ad unit to the main thread: null when it fills, else a no-fill error. */
    public static void answer(String adUnitId, java.util.function.Consumer<LoadAdError> answer) {
        // Only the id decides here, while in the library a real id may still get no fill.
        boolean fills = adUnitId != null && !adUnitId.isEmpty() && !adUnitId.equals("none");
        new Handler(Looper.getMainLooper()).post(() ->
                answer.accept(fills ? null : new LoadAdError(ERROR_CODE_NO_FILL, "No fill")));
    }
}
