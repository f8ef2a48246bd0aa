package com.mitetix.admixerssp.compose

import com.mitetix.admixerssp.ads.AMMInterstitial
import com.mitetix.admixerssp.ads.AdInfo
import com.mitetix.admixerssp.ads.AdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lifecycle-owning holder for an interstitial. Owns the interstitial, the destroyed gate and the exposed
 * [state].
 */
internal class InterstitialHolder(private val ad: AMMInterstitial) {
    private val destroyed = AtomicBoolean(false)

    /** Imperative handle for the interstitial. */
    val state = InterstitialAdState(ad)

    /**
     * Assigns the request [adInfo] and sets a guarded forwarder around [delegate] as the listener; with
     * [autoShow] the ad is shown as soon as it is received.
     */
    fun bind(adInfo: AdInfo, autoShow: Boolean, delegate: AdListener?) {
        ad.setAdInfo(adInfo)
        // With autoShow, showAd runs on receipt before the consumer's onReceivedAd is called.
        ad.setAdListener(GuardedForwardingAdListener(destroyed, delegate, onReceived = if (autoShow) ad::showAd else null))
    }

    /** Marks destroyed so no further callback reaches the consumer, then stops the interstitial. */
    fun destroy() {
        // Gate first so nothing arriving during stop() reaches the consumer or triggers autoShow.
        destroyed.set(true)
        ad.stop()
    }
}
