/*
 * Holds the library's ad settings in a static Config that the app replaces at start; until then
 * every id is 0. AdManager reads the banner and interstitial ids from it, and isTestMode decides
 * whether those ids or fixed test units are used.
 */
package com.alroren.core;

/** The core library's settings, given by the app on start. */
public class AppModule {
    /**
     * Config fields are final, so a change of settings means assigning a whole new Config here.
     */
    public static Config config = new Config(0, 0, 0);

    /** In test mode the ad loaders use the test ad units; the app ships no test build. */
    public static boolean isTestMode() {
        return false;
    }

    public static class Config {
        private final int nativeAdResId, bannerAdResId, interstitialAdResId;

        /** String resource ids of the ad units; 0 means none. */
        public Config(int nativeAdResId, int bannerAdResId, int interstitialAdResId) {
            this.nativeAdResId = nativeAdResId;
            this.bannerAdResId = bannerAdResId;
            this.interstitialAdResId = interstitialAdResId;
        }

        public int nativeAdResId() {
            return nativeAdResId;
        }

        public int bannerAdResId() {
            return bannerAdResId;
        }

        public int interstitialAdResId() {
            return interstitialAdResId;
        }
    }
}
