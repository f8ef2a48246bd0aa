/*
 * Holds one video interstitial ad and its state, attaches a listener that shares a destroyed flag
 * and can auto-show, and stops the ad on destroy.
 */
package com.mitetix.admixerssp.compose

import com.mitetix.admixerssp.ads.AMMVideoInterstitial
import com.mitetix.admixerssp.ads.AdInfo
import com.mitetix.admixerssp.ads.AdListener
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoInterstitialHolder(private val ad: AMMVideoInterstitial) {
    val state: VideoInterstitialAdState = VideoInterstitialAdState(ad)
    /**
     * Passed to every listener bind creates; destroy sets it and nothing resets it.
     */
    private val destroyed = AtomicBoolean(false)

    fun bind(adInfo: AdInfo, autoShow: Boolean, delegate: AdListener?) {
        ad.setAdInfo(adInfo)
        ad.setAdListener(GuardedForwardingAdListener(
            destroyed = destroyed,
            delegate = delegate,
            onReceived = if (autoShow) ad::showAd else null,
        ))
    }

    fun destroy() {
        // Set before stop runs, so listeners holding this flag already see it as true then.
        destroyed.set(true)
        ad.stop()
    }
}
