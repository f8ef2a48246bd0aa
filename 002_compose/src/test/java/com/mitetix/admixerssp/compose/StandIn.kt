package com.mitetix.admixerssp.compose

import android.os.Looper
import com.mitetix.admixerssp.common.AdMixer
import com.mitetix.admixerssp.common.Constants
import com.mitetix.admixerssp.di.ComponentRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubAdServer

/** Starts the stand-in ad server once, points the SDK's URLs at it, and starts the SDK as an app does. */
internal object StandIn {
    val server: StubAdServer by lazy { StubAdServer.start(0) }

    /** A fresh start of the SDK with the stand-in's media key; returns once every unit's config is known. */
    fun init(vararg units: String) {
        val base = server.baseUrl()
        Constants.adsUrl = "$base/api/v1/mad/ads"
        Constants.hadsUrl = "$base/api/v1/mad/hads"
        Constants.mediaConfigUrl = "$base/api/v1/mda/media-conf"
        Constants.networkLogUrl = "$base/api/v1/mda/network-log"
        ComponentRegistry.clear()
        AdMixer.init(RuntimeEnvironment.getApplication(), "stub-media-key", arrayListOf(*units))
        check(waitFor { units.all { AdMixer.getInstance().getAdUnit(it) != null } }) { "no config for $units" }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }
}
