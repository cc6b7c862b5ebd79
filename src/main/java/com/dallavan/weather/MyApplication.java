/*
 * Sets up process-wide state when the app starts: it keeps itself for getContext, constructs
 * AppPreferences with the application and gives the core ad library its ad unit string ids.
 * getContext returns null until onCreate has run, and AppModule.config holds ids of 0 until then.
 */
package com.dallavan.weather;

import android.app.Application;
import android.content.Context;

import com.alroren.core.AppModule;
import com.dallavan.weather.utils.AppPreferences;
import com.lux.weather.forecast.accu.top.R;

public class MyApplication extends Application {
    /** The weather provider; its base URL and API key are the strings PROVIDER_base_url and PROVIDER_api_key. */
    public static String provider = "accu";
    /** Makes hourly and daily tasks fetch even when a fresh saved response exists. */
    public static boolean forceUpdate = false;
    /** Nothing in the app buys premium, so ads show. */
    public static boolean isPremium = false;
    private static MyApplication instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new AppPreferences(this);
        AppModule.config = new AppModule.Config(R.string.ad_native_advanced_id, R.string.ad_banner_id,
                R.string.ad_interstitial_id);
    }
}
