/*
 * Builder holds an activity and two flags, with premium starting false and autoLoad true, so new
 * Builder(activity, id, onExit).build() preloads unless setPremium(true) or setAutoLoad(false) is
 * chained first. Each setter returns the same builder, and build always returns a new
 * NativeAdDialog that holds nothing.
 */
package com.dallavan.core;

import android.app.Activity;

import com.alroren.core.bads.NativeAdCache;

/**
 * The exit dialog with a native ad. The app builds it but shows its own exit screen, so building
 * is all it does: with autoload on, and not premium, it preloads the ad cache.
 */
public class NativeAdDialog {
    private NativeAdDialog() {
    }

    public static class Builder {
        private final Activity activity;
        private boolean premium, autoLoad = true;

        /** The ad unit and the exit action are the dialog's, which is not shown. */
        public Builder(Activity activity, String adUnitId, Runnable onExit) {
            this.activity = activity;
        }

        public Builder setPremium(boolean premium) {
            this.premium = premium;
            return this;
        }

        public Builder setAutoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
            return this;
        }

        public NativeAdDialog build() {
            if (autoLoad && !premium) {
                NativeAdCache.preload(activity);
            }
            return new NativeAdDialog();
        }
    }
}
