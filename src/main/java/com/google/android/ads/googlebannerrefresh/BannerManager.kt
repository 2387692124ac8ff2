/*
 * Keeps a buffer of preloaded AdViews and rotates them into a BannerRefreshView on a timer. load
 * creates AdViews, attaches a listener from createAdListener, requests ads through buildAdRequest
 * and puts each view in bannerCache as unloaded. onAdLoaded moves a view to the loaded set and,
 * when bannerState is READY_TO_ROTATE, calls tryRotateBannerView. That method displays a cached
 * ad, loads its replacement with the outgoing ad's refresh rate, idle time and source ID, and
 * waits for visibility. scheduleRotation then launches a delayed job that calls
 * tryRotateBannerView again; all coroutines share the main-dispatcher scope, which destroy
 * cancels.
 */
package com.google.android.ads.googlebannerrefresh

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * adRequestBuilder is shared by every request and is written back to in buildAdRequest, so network
 * extras persist on it from one request to the next.
 */
class BannerManager(
  private val bannerRefreshView: BannerRefreshView,
  private val configuration: BannerRefreshConfiguration,
  private val adRequestBuilder: AdRequest.Builder,
) {

    /**
     * Keys written into the AdMob network extras bundle of each request.
     */
    companion object {
        const val ADS_BUFFER_SIZE_KEY = "brb"
        const val REFRESH_RATE_OVERRIDES_KEY = "brro"
        const val DEFAULT_REFRESH_RATE_KEY = "brrd"
        const val PREVIOUS_REFRESH_RATE_KEY = "brrp"
        const val PREVIOUS_IDLE_TIME_KEY = "brpi"
        const val PREVIOUS_AD_SOURCE_ID_KEY = "brpas"
    }

    /**
     * Holds the pending delayed rotation; scheduleRotation returns early while it is active, so it
     * starts no second timer over a live one.
     */
    internal var rotationJob: Job? = null
    /**
     * Dispatchers.Main keeps cache, state and view access on the main thread; SupervisorJob stops
     * one failing child from cancelling the others.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * READY_TO_ROTATE means the next loaded ad should be shown at once, WAITING_FOR_IMPRESSION
     * covers the span from display to scheduling, and ACTIVE means a rotation timer has been set.
     */
    internal enum class BannerState {
        READY_TO_ROTATE,
        WAITING_FOR_IMPRESSION,
        ACTIVE,
    }

    internal val bannerCache = BannerCache()
    /**
     * Reset on every successful load and increased on every failure, so consecutive failures wait
     * longer.
     */
    internal val refreshBackoff = BannerRefreshBackoff(
        configuration.adsBufferSize,
        configuration.defaultRefreshRateInSeconds
    )
    /**
     * Started when a rotation finds no loaded ad; its reading goes out as the previous idle time
     * on the replacement request.
     */
    internal val idleTimerController = IdleTimerController()
    internal var bannerState = BannerState.READY_TO_ROTATE

    /**
     * Requests bannersToLoad ads; a value of 0 or less loads nothing.
     */
    fun load(
        bannersToLoad: Int = 1,
        previousRefreshRateInSeconds: Int? = null,
        previousIdleTimeInSeconds: Int? = null,
        previousAdSourceId: String? = null,
    ) {

        repeat(bannersToLoad) { index ->
            val adView = AdView(bannerRefreshView.context)
            adView.adUnitId = bannerRefreshView.adUnitId
            bannerRefreshView.getAdSize()?.let {
                adView.setAdSize(it)
            }
            adView.adListener = createAdListener(adView)
            adView.setOnPaidEventListener { adValue ->
                bannerRefreshView.onPaidEventListener?.onPaidEvent(adValue)
            }

            // Only the first request carries the previous-ad values, so they are reported once per
            // call.
            if (index == 0) {
                adView.loadAd(
                    buildAdRequest(
                        previousRefreshRateInSeconds,
                        previousIdleTimeInSeconds,
                        previousAdSourceId
                    )
                )
            } else {
                adView.loadAd(buildAdRequest())
            }
            BannerRefreshLogger.log(BannerRefreshLogger.Event.LoadAd, "",
                bannerRefreshView.id)
            // Queued on the main dispatcher rather than run inline; once destroy has cancelled the
            // scope, the body no longer runs.
            scope.launch {
                bannerCache.addUnloaded(adView)
            }
        }
    }

    private fun buildAdRequest(
        previousRefreshRateInSeconds: Int? = null,
        previousIdleTimeInSeconds: Int? = null,
        previousAdSourceId: String? = null,
    ): AdRequest {
        // The extras come from the shared builder and may still hold the previous-ad keys of the
        // last request, so those are removed before new values are written.
        val extra =
            adRequestBuilder.build().getNetworkExtrasBundle(AdMobAdapter::class.java)
                ?: Bundle()
        extra.remove(PREVIOUS_REFRESH_RATE_KEY)
        extra.remove(PREVIOUS_IDLE_TIME_KEY)
        extra.remove(PREVIOUS_AD_SOURCE_ID_KEY)
        extra.putInt("_noRefresh", 1)
        extra.putString("google-banner-refresh", "1.7.0")
        extra.putInt(ADS_BUFFER_SIZE_KEY, configuration.adsBufferSize)
        extra.putInt(DEFAULT_REFRESH_RATE_KEY,
            configuration.defaultRefreshRateInSeconds)
        // Set refresh rate.
        run {
            // Copies the override map into a nested bundle, e.g. {"123" to 60} becomes brro
            // holding 123 → 60.
            val refreshRates = Bundle()
            configuration.adSourceRefreshRatesInSeconds.forEach {
                refreshRates.putInt(it.key, it.value)
            }
            extra.putBundle(REFRESH_RATE_OVERRIDES_KEY, refreshRates)
        }
        previousRefreshRateInSeconds?.let { previousRefreshRateInSeconds ->
            extra.putInt(PREVIOUS_REFRESH_RATE_KEY, previousRefreshRateInSeconds)
        }
        previousIdleTimeInSeconds?.let { previousIdleTimeInSeconds ->
            extra.putInt(PREVIOUS_IDLE_TIME_KEY, previousIdleTimeInSeconds)
        }
        previousAdSourceId?.let { previousAdSourceId ->
            extra.putString(PREVIOUS_AD_SOURCE_ID_KEY, previousAdSourceId)
        }

        // Writing back to the shared builder means the next call starts from these extras.
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extra)
        adRequestBuilder.setRequestAgent("google-banner-refresh-1.7.0")
        return adRequestBuilder.build()
    }

    internal suspend fun tryRotateBannerView() {
        // Set first so that if the cache is empty, the next onAdLoaded sees READY_TO_ROTATE and
        // rotates immediately.
        bannerState = BannerState.READY_TO_ROTATE
        val nextAdView = bannerCache.popLoadedBannerAd()
        if (nextAdView == null) {
            idleTimerController.start()
            BannerRefreshLogger.log(
                BannerRefreshLogger.Event.RotateFailure,
                "Starting idle timer.",
                bannerRefreshView.id
            )
            return
        }
        // Captured before display swaps views, so its response info can be read and it can be
        // destroyed afterwards.
        val previousAdView = bannerRefreshView.currentAdView
        bannerState = BannerState.WAITING_FOR_IMPRESSION
        bannerRefreshView.display(nextAdView)
        // Read before resetAndStopTimer clears it below.
        val previousIdleTime = idleTimerController.getIdleTimeInSeconds()
        val bannersInCache = bannerCache.getLoadedSize()
        BannerRefreshLogger.log(BannerRefreshLogger.Event.RotateSuccess,
            "Idle time: ${previousIdleTime}" + "s, " +
                "Banners in cache: $bannersInCache.",
                bannerRefreshView.id
        )
        // Each successful rotation loads one replacement; the first rotation has no previous ad
        // and sends no previous values.
        if (previousAdView == null) {
            load()
        } else {
            val adSourceId = previousAdView.responseInfo?.loadedAdapterResponseInfo?.adSourceId

            // With overrides {"A" to 45} and a default of 30: source A gives 45, source B gives
            // 30, and a null ID gives 30.
            val adSourceRefreshRate = if (adSourceId != null) {
                configuration.adSourceRefreshRatesInSeconds[adSourceId]
                    ?: configuration.defaultRefreshRateInSeconds
            } else {
                configuration.defaultRefreshRateInSeconds
            }
            load(
                previousRefreshRateInSeconds = adSourceRefreshRate,
                previousIdleTimeInSeconds = previousIdleTime,
                previousAdSourceId = adSourceId
            )
        }
        // Destroyed only after the replacement request has been issued.
        previousAdView?.destroy()
        idleTimerController.resetAndStopTimer()
        // Ads from these sources are not scheduled for rotation.
        val adSourceId = nextAdView.responseInfo?.loadedAdapterResponseInfo?.adSourceId
        // For these two source IDs the method returns without polling visibility or scheduling
        // rotation here.
        if (adSourceId == "5450213213286189855" || adSourceId == "1215381445328257950") {
            return
        }
        // Polls every 5 seconds until the ad is visible; the loop has no exit other than
        // visibility or cancellation of the calling coroutine.
        do {
            if (AdUtil.isAdViewVisible(nextAdView)) {
                scheduleRotation(nextAdView)
                return
            }
            // If the AdView is not visible, we need to wait a bit before trying to rotate.
            delay(5000)
        } while (true)
    }

    internal fun scheduleRotation(adView: AdView) {
        // Ignores views that are no longer displayed; the impression callback and the visibility
        // loop can both reach this, and the active-job check keeps it to one timer.
        if (adView != bannerRefreshView.currentAdView || rotationJob?.isActive == true) return
        var adSourceName: String? = null
        var adSourceId: String? = null
        adView.responseInfo?.let { responseInfo ->
            adSourceName = responseInfo.loadedAdapterResponseInfo?.adSourceName
            adSourceId = responseInfo.loadedAdapterResponseInfo?.adSourceId
        }

        val refreshOverride = adSourceId?.let { configuration.adSourceRefreshRatesInSeconds[it] }
        // An override for the source ID wins; otherwise the default rate is used, and the label
        // records which applied.
        val (refreshDelaySeconds, logSource) = if (refreshOverride != null) {
            refreshOverride to "Override"
        } else {
        configuration.defaultRefreshRateInSeconds to "Default"
        }
        bannerState = BannerState.ACTIVE
        BannerRefreshLogger.log(
            BannerRefreshLogger.Event.AdVisible,
            "Ad source name: ${adSourceName ?: ""}, " +
                "Ad source ID: ${adSourceId ?: ""}, " +
                "Refresh rate for ad source ID: $refreshDelaySeconds, " +
                "Refresh rate source: $logSource.",
            bannerRefreshView.id
        )
        rotationJob = scope.launch {
            // Seconds become milliseconds as a Long, e.g. 30 → 30000.
            delay(refreshDelaySeconds * 1000L)
            tryRotateBannerView()
        }
    }

    internal fun createAdListener(adView: AdView): AdListener =
        object : AdListener() {
            override fun onAdLoaded() {
                scope.launch {
                    refreshBackoff.resetBackoff()
                    bannerCache.addLoaded(adView)
                    var adSourceName: String? = null
                    var adSourceId: String? = null
                    adView.responseInfo?.let { responseInfo ->
                        adSourceName = responseInfo.loadedAdapterResponseInfo?.adSourceName
                        adView.responseInfo?.loadedAdapterResponseInfo?.adSourceId?.let {
                            adSourceId =
                                it
                        }
                    }

                    val bannersInCache = bannerCache.getLoadedSize()
                    BannerRefreshLogger.log(
                        BannerRefreshLogger.Event.LoadAdSuccess,
                        "Ad source name: ${adSourceName ?: ""}, " +
                            "Ad source ID: ${adSourceId ?: ""}, " +
                            "Banners in cache:, $bannersInCache.",
                            bannerRefreshView.id
                    )

                    // Rotates immediately only while READY_TO_ROTATE, which is both the initial
                    // state and the state left when a rotation found the cache empty; otherwise
                    // the ad waits in the cache.
                    if (bannerState == BannerState.READY_TO_ROTATE) {
                        val bannersInCache = bannerCache.getLoadedSize()
                        if (bannersInCache > 0) {
                            // UNDISPATCHED starts tryRotateBannerView in the current thread before
                            // onAdLoaded is forwarded to the view's listener.
                            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                tryRotateBannerView()
                            }
                        }
                    }
                    bannerRefreshView.adListener?.onAdLoaded()
                }
            }

            // Forwards the error, then retries the same AdView after a backoff; the backoff is
            // read before it is increased, so this retry waits the current value and the next
            // failure waits longer.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                scope.launch {
                    bannerRefreshView.adListener?.onAdFailedToLoad(adError)
                    // Built before the wait, so it reflects the builder's extras at the moment of
                    // failure.
                    val bannerRequest = buildAdRequest()
                    val currentBackoffSeconds = refreshBackoff.getCurrentBackoffInSeconds()
                    BannerRefreshLogger.log(BannerRefreshLogger.Event.LoadAdFailure,
                        "${currentBackoffSeconds}s until next retry.",
                        bannerRefreshView.id)
                    refreshBackoff.increaseBackoff()
                    delay(currentBackoffSeconds * 1000L)
                    adView.loadAd(bannerRequest)
                }
            }

            // An impression also schedules rotation; duplicates are dropped by the guard in
            // scheduleRotation.
            override fun onAdImpression() {
                scope.launch {
                    bannerRefreshView.adListener?.onAdImpression()
                    scheduleRotation(adView)
                }
            }

            override fun onAdOpened() {
                bannerRefreshView.adListener?.onAdOpened()
            }

            override fun onAdClicked() {
                bannerRefreshView.adListener?.onAdClicked()
            }

            override fun onAdClosed() {
                bannerRefreshView.adListener?.onAdClosed()
            }

            override fun onAdSwipeGestureClicked() {
                bannerRefreshView.adListener?.onAdSwipeGestureClicked()
            }
        }

    /**
     * Pausing and resuming are handed to the cache.
     */
    fun pause() {
        bannerCache.pause()
    }

    fun resume() {
        bannerCache.resume()
    }

    /**
     * Cancelling the scope stops the rotation timer, visibility polling and any pending load
     * retries.
     */
    fun destroy() {
        bannerCache.destroy()
        scope.cancel()
        rotationJob = null
        idleTimerController.destroy()
    }
}
