package com.google.android.ads.googlebannerrefresh

/**
 * How a [BannerRefreshView] refreshes: how many banners it loads ahead, how long each stays on
 * screen, and per-ad-source overrides of that time.
 */
class BannerRefreshConfiguration private constructor(
    val adsBufferSize: Int,
    val defaultRefreshRateInSeconds: Int,
    val adSourceRefreshRatesInSeconds: Map<String, Int>,
) {

    /** Builds a configuration that loads one banner ahead and has no per-source overrides. */
    class Builder {
        private var defaultRefreshRateInSeconds = 30

        fun setDefaultRefreshRateInSeconds(refreshRateInSeconds: Int): Builder = apply {
            defaultRefreshRateInSeconds = refreshRateInSeconds
        }

        fun build() = BannerRefreshConfiguration(1, defaultRefreshRateInSeconds, emptyMap())
    }
}
