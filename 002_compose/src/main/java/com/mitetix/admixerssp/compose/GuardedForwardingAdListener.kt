package com.mitetix.admixerssp.compose

import com.mitetix.admixerssp.ads.AdListener
import com.mitetix.admixerssp.ads.RewardInfo
import com.mitetix.admixerssp.common.core.AdNetworkType
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A Compose-owned forwarding listener. Forwards every callback to the consumer's [AdListener] only until
 * [destroyed] is set by the owning holder; after that callbacks are dropped.
 *
 * [onReceived] lets a fullscreen holder run its "ready to show" hook (e.g. showing the ad) before
 * forwarding, without exposing that internal step on the consumer's listener.
 */
class GuardedForwardingAdListener(
    private val destroyed: AtomicBoolean,
    private val delegate: AdListener?,
    private val onReceived: (() -> Unit)? = null,
) : AdListener() {

    override fun onReceivedAd(networkType: AdNetworkType, adView: Any) {
        // Gate before hook, so an autoShow holder never calls showAd after destroy; the hook runs
        // before the consumer hears of the receipt.
        if (destroyed.get()) return
        onReceived?.invoke()
        delegate?.onReceivedAd(networkType, adView)
    }

    override fun onReceivedAd(adapterName: String, adView: Any) {
        // Same gate and hook as the other overload; either receipt path can trigger autoShow.
        if (destroyed.get()) return
        onReceived?.invoke()
        delegate?.onReceivedAd(adapterName, adView)
    }

    override fun onFailedToReceiveAd(adView: Any?, networkType: AdNetworkType, errorCode: Int, errorMsg: String?) {
        // Failures skip the hook: only a receipt means ready to show.
        if (destroyed.get()) return
        delegate?.onFailedToReceiveAd(adView, networkType, errorCode, errorMsg)
    }

    override fun onFailedToReceiveAd(adView: Any?, adapterName: String, errorCode: Int, errorMsg: String?) {
        if (destroyed.get()) return
        delegate?.onFailedToReceiveAd(adView, adapterName, errorCode, errorMsg)
    }

    override fun onAdShowFailed(adView: Any?, networkType: AdNetworkType, errorCode: Int, errorMsg: String?) {
        if (destroyed.get()) return
        delegate?.onAdShowFailed(adView, networkType, errorCode, errorMsg)
    }

    override fun onAdShowFailed(adView: Any?, adapterName: String, errorCode: Int, errorMsg: String?) {
        if (destroyed.get()) return
        delegate?.onAdShowFailed(adView, adapterName, errorCode, errorMsg)
    }

    /**
     * The gate is read once per call; a destroy after the check still lets that callback through.
     */
    override fun onAdDisplayed() { if (!destroyed.get()) delegate?.onAdDisplayed() }

    override fun onAdClicked() { if (!destroyed.get()) delegate?.onAdClicked() }

    override fun onAdClosed() { if (!destroyed.get()) delegate?.onAdClosed() }

    override fun onAdCompleted() { if (!destroyed.get()) delegate?.onAdCompleted() }

    override fun onAdSkipped() { if (!destroyed.get()) delegate?.onAdSkipped() }

    override fun onAdRewarded() { if (!destroyed.get()) delegate?.onAdRewarded() }

    override fun onAdRewarded(rewardInfo: RewardInfo?) { if (!destroyed.get()) delegate?.onAdRewarded(rewardInfo) }
}
