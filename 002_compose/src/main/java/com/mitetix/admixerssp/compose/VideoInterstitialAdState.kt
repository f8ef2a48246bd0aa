package com.mitetix.admixerssp.compose

import androidx.compose.runtime.Stable
import com.mitetix.admixerssp.ads.AMMVideoInterstitial

/**
 * Imperative handle to a video interstitial returned by [rememberVideoInterstitialAd]. `load()` is
 * user-triggered only (there is no implicit load on construction).
 */
@Stable
class VideoInterstitialAdState internal constructor(private val ad: AMMVideoInterstitial) {

    /** Kicks off a load. */
    fun load() { ad.loadAd() }

    /** Presents the loaded video interstitial. */
    fun show() { ad.showAd() }

    /** Cancels an in-flight load. */
    fun cancelLoad() { ad.cancelLoad() }

    /** Whether a video interstitial is ready to [show]. */
    val isLoaded: Boolean
        get() = ad.hasInterstitial
}
