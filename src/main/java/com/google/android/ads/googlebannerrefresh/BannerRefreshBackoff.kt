package com.google.android.ads.googlebannerrefresh

/**
 * The wait before retrying a failed banner load: the refresh rate shared among the buffered
 * banners, doubled after each failure up to eight times that, and back to the start on a load.
 */
internal class BannerRefreshBackoff(adsBufferSize: Int, refreshRateInSeconds: Int) {

    private val initialBackoffInSeconds = maxOf(1, refreshRateInSeconds / maxOf(1, adsBufferSize))
    private var currentBackoffInSeconds = initialBackoffInSeconds

    fun resetBackoff() {
        currentBackoffInSeconds = initialBackoffInSeconds
    }

    fun increaseBackoff() {
        currentBackoffInSeconds = minOf(currentBackoffInSeconds * 2, initialBackoffInSeconds * 8)
    }

    fun getCurrentBackoffInSeconds(): Int = currentBackoffInSeconds
}
