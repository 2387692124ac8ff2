package com.google.android.ads.googlebannerrefresh

import org.slf4j.LoggerFactory

/** The refresh events of each [BannerRefreshView] (tagged with its id), while its debug logging is on. */
internal object BannerRefreshLogger {

    private val logger = LoggerFactory.getLogger("BannerRefresh")

    enum class Event {
        AdVisible,
        LoadAd,
        LoadAdFailure,
        LoadAdSuccess,
        RotateFailure,
        RotateSuccess,
        Start,
    }

    fun log(event: Event, message: String, id: Int) {
        if (BannerRefreshView.isDebugLoggingEnabled) {
            logger.debug("[{}] {}: {}", id, event, message)
        }
    }
}
