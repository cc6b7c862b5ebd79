/*
 * Keeps a process-wide pool of preloaded native ads and hands one out on request, refilling the
 * pool when it is empty or an ad has aged out. The companion's static functions reach one lazily
 * created instance, whose private cachedAds list stores each ad with the time it arrived. Loads go
 * through the SDK's AdLoader. Its callbacks append to the list under the list's lock and retry a
 * bounded number of times on failure. loadNativeAd is a separate one-shot load for a given unit
 * id: it adds its result to the same list and falls back to a cached ad when the load fails.
 */
package com.alroren.core.bads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.alroren.core.AppModule
import com.alroren.core.utils.AnalyticsLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import kotlin.random.Random

// Dùng để preload quảng cáo native
class NativeAdCache private constructor() {

    /**
     * Each entry pairs an ad with System.currentTimeMillis() at insertion. The list is the lock
     * object for the synchronized blocks, and entries leave it only when getNativeAd finds them
     * expired.
     */
    private val cachedAds = ArrayList<Pair<NativeAd, Long>>()

    private val random = Random(System.currentTimeMillis())

    /**
     * Counts failures across this instance's loads. onAdLoaded resets it to 0, and the failure
     * listener stops retrying once it exceeds maxRetries.
     */
    private var retryCount = 0
    private val maxRetries = 5
    private val mainHandler = Handler(Looper.getMainLooper())

    // The companion's @JvmStatic getNativeAd(Context) takes the JVM name getNativeAd.
    @JvmName("takeCachedAd")
    private fun getNativeAd(context: Context): NativeAd? {
        synchronized(cachedAds) {
            try {
                // Nếu không có quảng cáo, tải thêm và trả về null
                if (cachedAds.isEmpty()) {
                    // An empty cache returns null at once and queues a one-ad load 500 ms later on
                    // the main thread, so a later call can find an ad.
                    mainHandler.postDelayed({
                        preloadAd(context)
                    }, 500)
                    return null
                }

                // Lấy ngẫu nhiên một quảng cáo từ cache, xóa khỏi danh sách nếu đã hết hạn
                val randomIndex = random.nextInt(0, cachedAds.size)
                // The upper bound of nextInt is exclusive, so with 3 cached ads the index is 0, 1
                // or 2. A fresh ad stays in the list and can be returned again on later calls.
                val cachedAd = cachedAds[randomIndex]

                // CACHE_TTL_MS is 600000 ms. An ad added 11 minutes ago (660000 ms) is removed and
                // a replacement load is scheduled, but this call still returns it.
                if (System.currentTimeMillis() - cachedAd.second > CACHE_TTL_MS) {
                    cachedAds.removeAt(randomIndex)
                    mainHandler.postDelayed({
                        reloadExpiredAd(context)
                    }, 500)
                }
                return cachedAd.first
            } catch (e: Exception) {
                return null
            }
        }
    }

    private fun preloadAd(context: Context) {
        loadAds(context, DEFAULT_COUNT)
        AnalyticsLogger.logEvent("load_more_native_ad")
    }

    private fun reloadExpiredAd(context: Context) {
        loadAds(context, DEFAULT_COUNT)
        AnalyticsLogger.logEvent("load_more_native_ad")
    }

    private fun loadAds(context: Context?, count: Int = DEFAULT_COUNT, startMuted: Boolean = true) {
        // Any Context that is not an Activity, including null, makes this a silent no-op.
        if (context !is Activity) return

        val testAd = "ca-app-pub-3940256099942544/2247696110"
        // Test mode overrides the configured unit. When the config reports resource id 0, an event
        // is logged and the literal "none" becomes the unit id.
        val adUnitId = if (AppModule.isTestMode()) testAd else if (AppModule.config.nativeAdResId() != 0) context.getString(
            AppModule.config.nativeAdResId()
        ) else {
            AnalyticsLogger.logEvent("none_unit_native_ads")
            "none"
        }

        // Video control
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(startMuted)
            .setCustomControlsRequested(true)
            .build()
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        val loader: AdLoader =
            AdLoader.Builder(context, adUnitId)
                .withNativeAdOptions(adOptions)
                .forNativeAd {
                    onAdLoaded(it)
                }
                .withAdListener(object : AdListener() {
                    // A retry calls loadAds with default arguments, so it always asks for one
                    // muted ad. With maxRetries 5, failures 1 to 5 retry only while the cache is
                    // empty, and later failures only log.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        retryCount++
                        if (retryCount > maxRetries) {
                            AnalyticsLogger.logEvent("native_ad_failed_load")
                        } else if (cachedAds.isEmpty()) {
                            loadAds(context)
                            AnalyticsLogger.logEvent("native_ad_retry_load", Bundle().apply {
                                putString("retry_time", retryCount.toString())
                            })
                        }
                    }

                    override fun onAdImpression() {
                        AnalyticsLogger.logEvent("native_ad_impr")
                    }
                }).build()
        // With DEFAULT_COUNT of 1, every internal load takes the single-ad path.
        if (count > 1) {
            loader.loadAds(AdManagerAdRequest.Builder().build(), count)
        } else loader.loadAd(AdManagerAdRequest.Builder().build())
        AnalyticsLogger.logEvent("load_native_ad")
    }

    /**
     * Runs from the SDK's native-ad callback. The lock keeps this append from interleaving with
     * getNativeAd's read and removal.
     */
    private fun onAdLoaded(nativeAd: NativeAd?) {
        synchronized(cachedAds) {
            if (nativeAd != null) {
                retryCount = 0
                cachedAds.add(Pair(nativeAd, System.currentTimeMillis()))
                nativeAd.setOnPaidEventListener { adValue ->
                    onPaidEvent(adValue)
                }
                AnalyticsLogger.logEvent("native_ad_loaded")
            }
        }
    }

    private fun onPaidEvent(adValue: AdValue) {
    }

    companion object {
        private const val DEFAULT_COUNT = 1
        private const val CACHE_TTL_MS = 10 * 60 * 1000

        /**
         * The nested object is initialized on first access, so the instance and its Handler are
         * created the first time getCache runs.
         */
        private object SingletonHolder {
            val INSTANCE = NativeAdCache()
        }

        @JvmStatic
        private fun getCache(): NativeAdCache {
            return SingletonHolder.INSTANCE
        }

        @JvmStatic
        fun preload(context: Context?) {
            getCache().loadAds(context)
        }

        /**
         * Kotlin picks this overload when the argument's static type is Activity. Both overloads
         * end in loadAds, which checks the type at run time.
         */
        @JvmStatic
        fun preload(activity: Activity?) {
            getCache().loadAds(activity)
        }

        @JvmStatic
        fun getNativeAd(context: Context) = getCache().getNativeAd(context)

        @JvmStatic
        fun getNativeAd(activity: Activity) = getCache().getNativeAd(activity)

        @JvmStatic
        fun isCacheEmpty() = getCache().cachedAds.isEmpty()

        /**
         * Uses the given unit id with a plain AdRequest and reports through the callbacks. A null
         * activity builds no loader, so neither callback runs.
         */
        @JvmStatic
        fun loadNativeAd(
            activity: Activity?,
            adUnitId: String,
            onAdLoaded: (NativeAd) -> Unit,
            onAdFailedToLoad: () -> Unit,
            startMuted: Boolean = true
        ) {
            // Video control
            val videoOptions = VideoOptions.Builder()
                .setStartMuted(startMuted)
                .setCustomControlsRequested(true)
                .build()

            val adOptions = NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()

            val adLoader = activity?.let { activity ->
                AdLoader.Builder(activity, adUnitId).withNativeAdOptions(adOptions).forNativeAd {
                    onNativeAdLoaded(onAdLoaded, it)
                }.withAdListener(FallbackListener(onAdFailedToLoad, onAdLoaded)).build()
            }
            adLoader?.loadAd(AdRequest.Builder().build())
        }

        private fun onNativeAdLoaded(onAdLoaded: (NativeAd) -> Unit, nativeAd: NativeAd?) {
            if (nativeAd != null) {
                // Ads loaded here join the shared cache, so getNativeAd may later hand out the
                // same ad that onAdLoaded received.
                getCache().cachedAds.add(Pair(nativeAd, System.currentTimeMillis()))
                nativeAd.setOnPaidEventListener { adValue ->
                    logPaidEvent(adValue)
                }
                onAdLoaded(nativeAd)
            }
        }

        private fun logPaidEvent(adValue: AdValue) {
        }

        private class FallbackListener(
            private val onAdFailedToLoad: () -> Unit, private val onAdLoaded: (NativeAd) -> Unit
        ) : AdListener() {
            /**
             * Falls back to the first cached entry, which is neither removed nor checked for age.
             * onAdFailedToLoad runs only when the cache is empty.
             */
            override fun onAdFailedToLoad(error: LoadAdError) {
                if (getCache().cachedAds.isEmpty()) {
                    AnalyticsLogger.logEvent("native_ad_failed_load")
                    onAdFailedToLoad.invoke()
                } else getCache().cachedAds.first().first.let {
                    onAdLoaded.invoke(it)
                    AnalyticsLogger.logEvent("native_ad_loaded")
                }
            }

            override fun onAdImpression() {
                AnalyticsLogger.logEvent("native_ad_impr")
            }

            override fun onAdLoaded() {
                AnalyticsLogger.logEvent("native_ad_loaded")
            }
        }
    }
}
