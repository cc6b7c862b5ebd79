/*
 * Preloads the native ad cache for a bare Robolectric activity and runs the main looper so the
 * load's callbacks land. It then prints whether the cache is empty and what getNativeAd returned,
 * and asserts nothing.
 */
package com.alroren.core.bads;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example of NativeAdCache; run by its own command only. */
@RunWith(RobolectricTestRunner.class)
public class AdCacheExample {
    @Test
    public void example() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdCache.preload(activity);
        shadowOf(getMainLooper()).idle();
        NativeAd ad = NativeAdCache.getNativeAd(activity);
        System.out.println("cache empty: " + NativeAdCache.isCacheEmpty() + ", ad: " + ad);
    }
}
