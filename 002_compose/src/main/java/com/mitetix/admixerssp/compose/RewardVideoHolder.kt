package com.mitetix.admixerssp.compose

import com.mitetix.admixerssp.ads.AMMRewardVideo
import com.mitetix.admixerssp.ads.AdInfo
import com.mitetix.admixerssp.ads.AdListener
import java.util.concurrent.atomic.AtomicBoolean

/** Lifecycle-owning holder for a reward-video; mirrors [InterstitialHolder]. */
internal class RewardVideoHolder(private val ad: AMMRewardVideo) {
    private val destroyed = AtomicBoolean(false)

    /** Imperative handle for the reward-video. */
    val state = RewardVideoAdState(ad)

    /** Assigns the request [adInfo] and sets a guarded forwarder around [delegate]; [autoShow] shows the ad on receipt. */
    fun bind(adInfo: AdInfo, autoShow: Boolean, delegate: AdListener?) {
        ad.setAdInfo(adInfo)
        // autoShow shows the ad from the receipt hook, ahead of the consumer's onReceivedAd.
        ad.setAdListener(GuardedForwardingAdListener(destroyed, delegate, onReceived = if (autoShow) ad::showAd else null))
    }

    /** Marks destroyed so no further callback reaches the consumer, then stops the reward-video. */
    fun destroy() {
        // Closing the gate first keeps any callback during stop() from reaching the consumer or
        // showing the ad.
        destroyed.set(true)
        ad.stop()
    }
}
