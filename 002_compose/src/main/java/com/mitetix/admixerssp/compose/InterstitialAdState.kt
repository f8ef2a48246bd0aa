package com.mitetix.admixerssp.compose

import androidx.compose.runtime.Stable
import com.mitetix.admixerssp.ads.AMMInterstitial

/**
 * Imperative handle to an interstitial. `load()` is user-triggered only (there is no implicit load on
 * construction).
 */
@Stable
class InterstitialAdState internal constructor(private val ad: AMMInterstitial) {

    /** Kicks off a load. */
    fun load() { ad.loadAd() }

    /** Presents the loaded interstitial. */
    fun show() { ad.showAd() }

    /** Cancels an in-flight load. */
    fun cancelLoad() { ad.cancelLoad() }

    /** Whether an interstitial is ready to [show]. */
    val isLoaded: Boolean
        get() = ad.hasInterstitial
}
