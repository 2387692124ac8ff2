package com.google.android.ads.googlebannerrefresh

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

/**
 * A container for an [AdView] that automatically refreshes the ad based on a configuration
 *
 * @property adUnitId The ad unit ID. This must be set before calling [load]. [adUnitId] can only
 * be set once. Attempting to set it again will be ignored.
 * @property onPaidEventListener A callback for paid events of the shown ads
 * @property adListener A callback that will be invoked on ad lifecycle, e.g. when an ad finishes
 * loading or fails to load
 * @constructor Constructs a [BannerRefreshView]
 *
 * @See [AdView]
 */
class BannerRefreshView @JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var _adUnitId: String? = null
    var adUnitId: String
        get() = requireNotNull(_adUnitId) { "adUnitId must not be null." }
        set(value) {
            // The first value wins and later ones are logged and dropped. Reading before any set
            // throws IllegalArgumentException.
            if (_adUnitId == null) {
                _adUnitId = value
            } else {
                Log.w(TAG, "Ignoring new ad unit ID. It can only be set once.")
            }
        }

    // The configuration for the refresh logic. It can only be set once.
    private var configuration: BannerRefreshConfiguration? = null

    // The size of the ad that will be shown. It must be set before calling [load] and can only be set once.
    private var adSize: AdSize? = null
    val responseInfo: ResponseInfo?
        get() = currentAdView?.responseInfo
    val isCollapsible: Boolean
        get() = currentAdView?.isCollapsible == true
    val isLoading: Boolean
        get() = bannerManager?.bannerState == BannerManager.BannerState.READY_TO_ROTATE

    var onPaidEventListener: OnPaidEventListener? = null
    var adListener: AdListener? = null

    internal var bannerManager: BannerManager? = null
    internal var currentAdView: AdView? = null
    // The identity hash only tags this view's log lines and is not guaranteed unique.
    internal var id = System.identityHashCode(this)

    /**
     * Starts loading ads through a new [BannerManager], replacing any previous one. Each
     * [AdRequest] is built through the provided [builder].
     *
     * @param builder the [AdRequest.Builder] used to build new [AdRequest]s
     */
    fun load(builder: AdRequest.Builder) {
        // A local copy lets the null check below smart-cast, which a mutable property can't.
        val configuration = configuration
        // Missing parameters only log an error and return. Nothing loads and no exception is
        // thrown.
        if (_adUnitId == null || adSize == null || configuration == null) {
            Log.e(
                    TAG,
                    "Cannot load ads: " +
                            "Required refresh parameters (adUnitId, adSize, configuration) are not all set."
            )
            return
        }

        BannerRefreshLogger.log(
                BannerRefreshLogger.Event.Start,
                "Ads buffer size: ${configuration.adsBufferSize}, " +
                        "Refresh rate: ${configuration.defaultRefreshRateInSeconds}, " +
                        "Refresh overrides: ${configuration.adSourceRefreshRatesInSeconds}.",
                id
        )

        // Calling load again replaces the manager. The old one is destroyed first so only one
        // manager drives this view.
        bannerManager?.destroy()
        bannerManager = BannerManager(this, configuration, builder)
        bannerManager?.load(configuration.adsBufferSize)
    }

    fun setConfiguration(configuration: BannerRefreshConfiguration) {
        if (this.configuration == null) {
            this.configuration = configuration
        } else {
            Log.w(TAG, "Ignoring new configuration. It can only be set once.")
        }
    }

    fun getConfiguration(): BannerRefreshConfiguration? = configuration

    fun setAdSize(adSize: AdSize) {
        if (this.adSize == null) {
            this.adSize = adSize
        } else {
            Log.w(TAG, "Ignoring new ad size. It can only be set once.")
        }
    }

    fun getAdSize(): AdSize? = adSize

    internal fun display(adView: AdView) {
        // The outgoing ad gives up focus to this container before it is removed, so focus never
        // stays on a detached view.
        currentAdView?.apply {
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            clearFocus()
        }
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()

        // Only one ad view is ever a child. The previous one is removed here but not destroyed.
        removeAllViews()
        addView(adView)
        currentAdView = adView
    }

    fun pause() {
        currentAdView?.pause()
        bannerManager?.pause()
    }

    fun resume() {
        currentAdView?.resume()
        bannerManager?.resume()
    }

    // Null-safe calls and nulling both fields make a second call a no-op.
    fun destroy() {
        bannerManager?.destroy()
        bannerManager = null
        currentAdView?.destroy()
        currentAdView = null
    }

    // Detaching nulls the manager and ad, so a reattached view shows nothing until load is called
    // again.
    override fun onDetachedFromWindow() {
        destroy()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val TAG = "BannerRefresh"

        var isDebugLoggingEnabled: Boolean = true
    }
}
