/* Stand-in for Google Mobile Ads, which is not served here: a plain ad for any real ad unit id,
 * a no-fill error for "none" or an empty id, answered on the main thread. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }
}
