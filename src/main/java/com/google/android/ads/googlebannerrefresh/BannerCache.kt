package com.google.android.ads.googlebannerrefresh

import com.google.android.gms.ads.AdView

/**
 * The banners a [BannerManager] has requested and not yet shown: those still loading and those
 * loaded, the latter handed out oldest first. Used from the main thread only.
 */
internal class BannerCache {

    private val unloaded = mutableListOf<AdView>()
    private val loaded = ArrayDeque<AdView>()

    fun addUnloaded(adView: AdView) {
        unloaded.add(adView)
    }

    fun addLoaded(adView: AdView) {
        unloaded.remove(adView)
        loaded.addLast(adView)
    }

    fun getLoadedSize(): Int = loaded.size

    fun popLoadedBannerAd(): AdView? = loaded.removeFirstOrNull()

    fun pause() {
        (unloaded + loaded).forEach { it.pause() }
    }

    fun resume() {
        (unloaded + loaded).forEach { it.resume() }
    }

    fun destroy() {
        (unloaded + loaded).forEach { it.destroy() }
        unloaded.clear()
        loaded.clear()
    }
}
