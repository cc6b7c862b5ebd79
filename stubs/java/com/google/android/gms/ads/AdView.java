/* Stand-in for Google Mobile Ads, which is not served here: a plain ad for any real ad unit id,
 * a no-fill error for "none" or an empty id, answered on the main thread. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner: a plain "Ad" label once loaded. */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The size is ignored and loadAd runs without it, while the library needs the size and the ad
     * unit id set before loadAd.
     */
    public void setAdSize(AdSize size) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        LoadAdError.answer(adUnitId, error -> {
            if (error != null) {
                listener.onAdFailedToLoad(error);
                return;
            }
            TextView label = new TextView(getContext());
            label.setText("Ad");
            removeAllViews();
            addView(label);
            listener.onAdLoaded();
        });
    }
}
