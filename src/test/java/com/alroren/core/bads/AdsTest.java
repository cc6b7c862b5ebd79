/*
 * Robolectric tests of ads: an interstitial dialog after setup, and the native ad cache's retries,
 * delayed fill and hand-out. Both are checked through messages logged under the Analytics tag.
 */
package com.alroren.core.bads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alroren.core.AppModule;
import com.dallavan.core.NativeAdDialog;
import com.dallavan.weather.Host;
import com.dallavan.weather.ui.MainActivity;
import com.google.android.gms.ads.nativead.NativeAd;
import com.lux.weather.forecast.accu.top.R;

import java.time.Duration;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends Host {
    /**
     * Counts Analytics log lines whose message begins with the event name, so a count covers every
     * logging of that event earlier in the same test.
     */
    private static long logged(String event) {
        return ShadowLog.getLogsForTag("Analytics").stream().filter(item -> item.msg.startsWith(event)).count();
    }

    @Test
    public void anInterstitialShowsAfterSetup() throws Exception {
        server();
        MainActivity activity = launch();
        // Pressing start in MainActivity and running the looper must show a dialog whose content's
        // first child is a TextView reading Ad.
        activity.findViewById(R.id.button_start).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals("Ad", ((TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void theNativeAdCacheRetriesFillsAndHandsOutAds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppModule.Config config = AppModule.config;
        // The saved config is swapped out for this one; under it, the asserts expect five retries,
        // one final failure and an empty cache.
        AppModule.config = new AppModule.Config(0, 0, 0);
        NativeAdCache.preload(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(5, logged("native_ad_retry_load"));
        assertEquals(1, logged("native_ad_failed_load"));
        assertTrue(NativeAdCache.isCacheEmpty());

        AppModule.config = config;
        // With the config restored, preload runs from the Application rather than from an
        // activity.
        NativeAdCache.preload(RuntimeEnvironment.getApplication());
        new NativeAdDialog.Builder(activity, "", null).setPremium(true).build();
        new NativeAdDialog.Builder(activity, "", null).setAutoLoad(false).build();
        shadowOf(getMainLooper()).idle();
        // The premium and non-auto-loading dialogs must leave the cache untouched, and right after
        // idle nothing is filled yet, so getNativeAd gives null.
        assertTrue(NativeAdCache.isCacheEmpty());
        assertNull(NativeAdCache.getNativeAd(activity));
        // Only after 600 ms of looper time is the cache filled, so the fill is posted with a
        // delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(NativeAdCache.isCacheEmpty());
        NativeAd cached = NativeAdCache.getNativeAd(activity);
        assertNotNull(cached);

        // A one-element array lets the lambda hand the ad out of the callback.
        NativeAd[] given = new NativeAd[1];
        NativeAdCache.loadNativeAd(activity, "none", ad -> {
            given[0] = ad;
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE, true);
        shadowOf(getMainLooper()).idle();
        // With a filled cache, loadNativeAd must pass back that same cached ad object.
        assertSame(cached, given[0]);
        new NativeAdDialog.Builder(activity, "", null).build();
        shadowOf(getMainLooper()).idle();
        // native_ad_loaded is counted over the whole test and must total three once the last
        // dialog's load has run.
        assertEquals(3, logged("native_ad_loaded"));
    }
}
