package com.mitetix.admixerssp.compose

import com.mitetix.admixerssp.ads.AMMBannerView
import com.mitetix.admixerssp.ads.AdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lifecycle-owning holder for a banner. Owns the banner view, the destroyed gate and a strong reference
 * to the listener it hands the SDK.
 *
 * @property adView The banner view; nulled on [destroy].
 */
internal class BannerHolder {
    @JvmField
    var adView: AMMBannerView? = null

    /**
     * Never reset: once destroyed, this holder stays silent.
     */
    private val destroyed = AtomicBoolean(false)

    /** Strong reference to the forwarder handed to the SDK, kept for the banner's lifetime. */
    @Suppress("unused") // only kept to retain the listener
    private var strongListener: AdListener? = null

    /**
     * Wraps [delegate] in a guarded forwarder, keeps it strongly and returns it to hand to the SDK's
     * `setAdViewListener`.
     */
    fun guardedListener(delegate: AdListener?): AdListener {
        val guarded = GuardedForwardingAdListener(destroyed, delegate)
        // Replaces any earlier forwarder; all share this holder's gate, so destroy silences them
        // too.
        strongListener = guarded
        return guarded
    }

    /** Marks destroyed so no further callback reaches the consumer; stops and detaches the view. */
    fun destroy() {
        // Set the gate before stop() so any callback arriving during or after teardown is dropped.
        destroyed.set(true)
        adView?.stop()
        adView = null
        strongListener = null
    }
}
