package com.mitetix.admixerssp.compose

import com.mitetix.admixerssp.ads.AMMNativeAdView
import com.mitetix.admixerssp.ads.AdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lifecycle-owning holder for a native ad. Owns the native ad view, the destroyed gate and a strong
 * reference to the listener it hands the SDK.
 *
 * @property nativeAdView The native ad view; nulled on [destroy].
 */
internal class NativeAdHolder {
    @JvmField
    var nativeAdView: AMMNativeAdView? = null

    /**
     * One-way flag, never cleared.
     */
    private val destroyed = AtomicBoolean(false)

    /** Strong reference to the forwarder handed to the SDK, kept for the ad's lifetime. */
    @Suppress("unused") // only kept to retain the listener
    private var strongListener: AdListener? = null

    /**
     * Wraps [delegate] in a guarded forwarder, keeps it strongly and returns it to hand to the SDK's
     * `setAdViewListener`.
     */
    fun guardedListener(delegate: AdListener?): AdListener {
        val guarded = GuardedForwardingAdListener(destroyed, delegate)
        // Overwrites any earlier forwarder; every one shares this gate, so destroy silences all of
        // them.
        strongListener = guarded
        return guarded
    }

    /** Marks destroyed so no further callback reaches the consumer; stops and detaches the native ad view. */
    fun destroy() {
        // Closing the gate before stop() means callbacks raised during or after teardown never
        // reach the consumer.
        destroyed.set(true)
        nativeAdView?.stop()
        nativeAdView = null
        strongListener = null
    }
}
