/*
 * Builds Google Mobile Ads banners and interstitials whose ad unit ids come from the string
 * resources set in AppModule.config, resolved through unitId. loadBanner makes a fresh AdView on
 * each call and swaps it into the container. showInterstitial loads an ad and shows it from inside
 * the load callback. Failures and shows are reported through AnalyticsLogger. AppModule.config
 * must be replaced before either call, or unitId sees resource id 0.
 */
package com.alroren.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.alroren.core.utils.AnalyticsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** Banners and interstitials of the ad units in AppModule.config. */
public class AdManager {
    private static final String TEST_BANNER = "ca-app-pub-3940256099942544/6300978111";
    private static final String TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Puts a banner into the container. A collapsible banner is not offered by this library, so
     * that flag changes nothing; with hideOnFail a failed load hides the container.
     */
    public static void loadBanner(Activity activity, ViewGroup container, boolean collapsible, boolean hideOnFail) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(unitId(activity, AppModule.config.bannerAdResId(), TEST_BANNER));
        adView.setAdSize(AdSize.BANNER);
        // Every failed load logs banner_failed_load, whether or not the container is hidden.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AnalyticsLogger.logEvent("banner_failed_load");
                if (hideOnFail) {
                    container.setVisibility(View.GONE);
                }
            }
        });
        // Clearing first means a repeated call replaces the previous banner instead of stacking
        // AdViews in the container.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads an interstitial for the placement and, unless loadOnly, shows it; onClosed (may be
     * null) runs when it is dismissed or fails to load.
     */
    public static void showInterstitial(Activity activity, String placement, Runnable onClosed, boolean loadOnly) {
        InterstitialAd.load(activity, unitId(activity, AppModule.config.interstitialAdResId(), TEST_INTERSTITIAL),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // With loadOnly, or when the activity is already finishing, the callback
                        // returns before show, and onClosed is not called in either case.
                        if (loadOnly || activity.isFinishing()) {
                            return;
                        }
                        // Only dismissal is handled, so onClosed runs after the user closes a
                        // shown ad.
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (onClosed != null) {
                                    onClosed.run();
                                }
                            }
                        });
                        ad.show(activity);
                        // The event name carries the placement, e.g. placement "exit" logs
                        // interstitial_shown_exit, right after show is called.
                        AnalyticsLogger.logEvent("interstitial_shown_" + placement);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Running onClosed on a failed load lets the caller continue the same way
                        // whether or not an ad appeared.
                        if (onClosed != null) {
                            onClosed.run();
                        }
                    }
                });
    }

    /**
     * Picks the unit in order: the fixed test unit in test mode, else the string behind resId,
     * else "none" when the config holds 0.
     */
    private static String unitId(Activity activity, int resId, String testUnit) {
        if (AppModule.isTestMode()) {
            return testUnit;
        }
        return resId != 0 ? activity.getString(resId) : "none";
    }
}
