package com.mitetix.admixerssp.compose

import androidx.compose.runtime.Stable
import com.mitetix.admixerssp.ads.AMMRewardVideo

/**
 * Imperative handle to a reward-video. `load()` is user-triggered only (there is no implicit load on
 * construction).
 */
@Stable
class RewardVideoAdState internal constructor(private val ad: AMMRewardVideo) {

    /** Kicks off a load. */
    fun load() { ad.loadAd() }

    /** Presents the loaded reward-video. */
    fun show() { ad.showAd() }

    /** Cancels an in-flight load. */
    fun cancelLoad() { ad.cancelLoad() }

    /** Whether a reward-video is ready to [show]. */
    val isLoaded: Boolean
        get() = ad.hasInterstitial
}
