/*
 * Drives the SDK's Compose wrappers under Robolectric against the ad server that StandIn starts,
 * and records every AdListener callback in order. Each test starts through app, which resets page
 * holding, installs a WebView factory provider and initializes the SDK for the named units before
 * it builds an activity. StandIn.waitFor then idles the main looper until a condition holds. The
 * PageLoadingWebView shadow finishes each loaded page, either posted right away or queued in held
 * so a test can finish it later. The tests cover a banner's removal and unit change, an
 * interstitial with and without auto-show, a reward video played to its end, and native asset
 * binding.
 */
package com.mitetix.admixerssp.compose

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mitetix.admixerssp.ads.AMMBannerView
import com.mitetix.admixerssp.ads.AdListener
import com.mitetix.admixerssp.ads.RewardInfo
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder
import com.mitetix.admixerssp.common.staticads.InterstitialAdActivity
import com.mitetix.admixerssp.common.videoads.InterstitialVideoAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ComposeAdsTest.PageLoadingWebView::class])
class ComposeAdsTest {

    /** The host's part of a WebView: the page it is given finishes loading, at once or when the test lets it ([held]). */
    @Implements(WebView::class)
    class PageLoadingWebView : ShadowWebView() {
        /**
         * The real WebView behind this shadow, passed to onPageFinished as the view whose page is
         * done.
         */
        @field:RealObject lateinit var real: WebView

        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            // The host tells the client the WebView has when the page finishes.
            val finish = { webViewClient?.onPageFinished(real, baseUrl) ?: Unit }
            // While held is set, the finish waits in that list until the test runs it; otherwise
            // it is posted to the main looper, so it runs on the next idle, after
            // loadDataWithBaseURL has returned.
            if (held != null) held!! += finish else Handler(Looper.getMainLooper()).post(finish)
        }

        /**
         * Shared by every shadow instance; app sets it back to null, so each test starts with
         * pages finishing by themselves.
         */
        companion object { var held: MutableList<() -> Unit>? = null }
    }

    /**
     * Each callback becomes a short string, so a test can assert on which callbacks arrived and in
     * what order; failures carry their error code and rewards their transaction id.
     */
    class Recorder : AdListener() {
        val calls = mutableListOf<String>()
        override fun onReceivedAd(slotId: String?, netId: Any?) { calls += "received" }
        override fun onFailedToReceiveAd(netId: Any?, slotId: String?, errorCode: Int, customs: String?) { calls += "failed:$errorCode" }
        override fun onAdShowFailed(adView: Any?, adapterName: String?, errorCode: Int, errorMsg: String?) { calls += "showFailed:$errorCode" }
        override fun onAdDisplayed() { calls += "displayed" }
        override fun onAdRewarded(rewardInfo: RewardInfo?) { calls += "rewarded:" + rewardInfo?.transactionId }
    }

    private val listener = Recorder()

    private fun app(vararg units: String): ComponentActivity {
        // held is static, so a list left over from an earlier test would otherwise keep catching
        // this test's page finishes.
        PageLoadingWebView.held = null
        // Installed before init and before the activity is built, so any WebView created from here
        // on finds the provider.
        hostWebViewProvider()
        StandIn.init(*units)
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    /** The host's WebView provider, which Robolectric lacks: AdWebView asks it for the service-worker controller. */
    @Suppress("DEPRECATION")
    private fun hostWebViewProvider() {
        // Only the cache mode is stored, so a set followed by a get returns the same value;
        // content and file access read as allowed and network loads as not blocked.
        val settings = object : ServiceWorkerWebSettings() {
            var mode = 0
            override fun setCacheMode(mode: Int) { this.mode = mode }
            override fun getCacheMode() = mode
            override fun setAllowContentAccess(allow: Boolean) {}
            override fun getAllowContentAccess() = true
            override fun setAllowFileAccess(allow: Boolean) {}
            override fun getAllowFileAccess() = true
            override fun setBlockNetworkLoads(flag: Boolean) {}
            override fun getBlockNetworkLoads() = false
        }
        val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings() = settings
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
        val type = Class.forName("android.webkit.WebViewFactoryProvider")
        // A dynamic proxy over the hidden provider interface: getServiceWorkerController returns
        // the controller above, and every other method returns null.
        val provider = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> if (m.name == "getServiceWorkerController") controller else null }
        // Putting the proxy into WebViewFactory's static provider field makes WebView code take it
        // instead of loading a real provider.
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", provider)
    }

    /** Lets Compose run its next frame. */
    private fun frame() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    private inline fun <reified T : View> View.find(): T? = find(T::class.java)

    /**
     * Depth-first search: returns this view if it has the type, else the first match among its
     * children in child order, else null.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun bannerShowsTheStandInAdAndOnceItLeavesTheCompositionNothingReachesTheApp() {
        val activity = app("banner-1")
        // Compose state read inside setContent; setting it to false recomposes the content without
        // the banner.
        var shown by mutableStateOf(true)
        activity.setContent { if (shown) AdMixerBanner("banner-1", listener = listener) }
        assertTrue(StandIn.waitFor { "displayed" in listener.calls })
        val banner = activity.window.decorView.find<AMMBannerView>()!!
        assertTrue(shadowOf(banner.find<WebView>()!!).lastLoadDataWithBaseURL.data.contains("banner-1"))

        // The next ad (after the unit's 30 s interval) is on its way when the screen leaves; its page finishes later.
        val pages = mutableListOf<() -> Unit>().also { PageLoadingWebView.held = it }
        // Moving the looper clock 30 s ahead reaches the unit's refresh, and the wait ends once
        // that ad's page load is queued.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertTrue(StandIn.waitFor { pages.isNotEmpty() })
        // The banner leaves the composition while the refreshed ad's page is still unfinished.
        shown = false
        frame()
        assertNull(activity.window.decorView.find<AMMBannerView>())
        // Finishing the late pages after the view is gone must add no callback.
        pages.forEach { it() }
        frame()
        // Exact equality shows that only the first ad's received and displayed arrived, with no
        // second received and no failure.
        assertEquals(listOf("received", "displayed"), listener.calls)
    }

    @Test
    fun bannerGivenANewAdUnitIdShowsANewViewWithThatUnitsAd() {
        val activity = app("banner-1", "banner-house")
        var unit by mutableStateOf("banner-1")
        activity.setContent { AdMixerBanner(unit, listener = listener) }
        assertTrue(StandIn.waitFor { "displayed" in listener.calls })
        val first = activity.window.decorView.find<AMMBannerView>()!!

        unit = "banner-house"
        // Reads the data last loaded into the WebView of whichever banner is in the tree now, or
        // null while none is.
        val page = { activity.window.decorView.find<AMMBannerView>()?.find<WebView>()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } }
        assertTrue(StandIn.waitFor { page()?.contains("banner-house") == true })
        // An identity check: the unit change put a new view in place rather than reloading the old
        // one.
        assertTrue(activity.window.decorView.find<AMMBannerView>() !== first)
    }

    @Test
    fun interstitialShowsByItselfWithAutoShowAndOtherwiseOnShow() {
        val activity = app("interstitial-1")
        activity.setContent {
            val ad = rememberInterstitialAd("interstitial-1", autoShow = true, listener = listener)
            // Keyed on ad, the effect launches load once for each state object, so recomposition
            // does not start another load.
            LaunchedEffect(ad) { ad.load() }
        }
        // With autoShow the ad is shown without any call from the test; the activity it starts
        // must be the interstitial screen.
        assertTrue(StandIn.waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(InterstitialAdActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // received comes first, so the show followed the load.
        assertEquals("received", listener.calls.first())

        lateinit var manual: InterstitialAdState
        // Replacing the content drops the auto-show state; this one has neither autoShow nor a
        // listener.
        activity.setContent { manual = rememberInterstitialAd("interstitial-1") }
        // One frame lets the composition run, so manual is assigned before it is used.
        frame()
        manual.load()
        assertTrue(StandIn.waitFor { manual.isLoaded })
        // Loaded, yet no activity has started: without autoShow nothing shows until show is
        // called.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        manual.show()
        assertEquals(InterstitialAdActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun rewardVideoStateIsLoadedAfterTheLoadAndTheRewardReachesTheListener() {
        val activity = app("reward-1")
        lateinit var ad: RewardVideoAdState
        activity.setContent { ad = rememberRewardVideoAd("reward-1", listener = listener) }
        // The frame lets composition assign ad; its isLoaded stays false until load has finished.
        frame()
        assertFalse(ad.isLoaded)
        ad.load()
        assertTrue(StandIn.waitFor { ad.isLoaded })

        ad.show()
        val started = shadowOf(activity).nextStartedActivity
        // The intent the SDK started is used to build the video screen, as the system would build
        // it.
        val screen = Robolectric.buildActivity(InterstitialVideoAdActivity::class.java, started).setup().get()
        val video = shadowOf(screen.window.decorView.find<VideoView>()!!)
        // The host's part: the player prepares the clip and plays it to the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), ShadowMediaPlayer.MediaInfo(30_000, 0))
        val player = MediaPlayer().apply { setDataSource("clip"); prepare() }
        // Calling the listeners the screen set on its VideoView replays the player's events:
        // prepared, then completed.
        video.onPreparedListener.onPrepared(player)
        video.onCompletionListener.onCompletion(player)
        assertTrue(StandIn.waitFor { listener.calls.any { it.startsWith("rewarded:") } })
        // The reward must carry a transaction id, so a null one fails the test.
        assertFalse("rewarded:null" in listener.calls)
    }

    @Test
    fun nativeAdBindsTheStandInAssetsIntoTheAppsLayout() {
        val activity = app("native-1")
        // Binds into a platform layout: text1 receives the title and icon the icon image.
        val binder = NativeAdViewBinder.Builder(android.R.layout.activity_list_item)
            .setTitleId(android.R.id.text1).setIconImageId(android.R.id.icon).build()
        activity.setContent { AdMixerNativeAd("native-1", binder, listener = listener) }
        assertTrue(StandIn.waitFor { "received" in listener.calls })
        // After received, one more frame lets the bound layout reach the view tree.
        frame()
        // The title is the text the server sends for native-1, read back from the app's own view.
        assertEquals("Stub native title", activity.findViewById<TextView>(android.R.id.text1)!!.text.toString())
    }
}
