package com.mitetix.admixerssp.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mitetix.admixerssp.ads.AMMBannerView
import com.mitetix.admixerssp.ads.AdInfo
import com.mitetix.admixerssp.ads.AdListener

/**
 * Composable variant of `AMMBannerView` (classic View).
 *
 * ```
 * @Composable
 * fun HomeScreen() {
 *     AdMixerBanner(adUnitId = "YOUR_AD_UNIT_ID")
 * }
 * ```
 *
 * To configure the request yourself, build and pass an [AdInfo]:
 *
 * ```
 * val adInfo = remember {
 *     AdInfo.Builder("YOUR_AD_UNIT_ID")
 *         .build()
 * }
 * AdMixerBanner(adUnitId = "YOUR_AD_UNIT_ID", adInfo = adInfo, listener = myListener)
 * ```
 */
@Composable
fun AdMixerBanner(
    adUnitId: String,
    modifier: Modifier = Modifier,
    adInfo: AdInfo? = null,
    listener: AdListener? = null
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // A new holder is made only when adUnitId changes; recompositions reuse it.
    val holder = remember(adUnitId) { BannerHolder() }
    // Declared before the lifecycle effect so, on leaving, it runs after the observer is removed.
    DisposableEffect(adUnitId) { onDispose { holder.destroy() } }

    // Keyed so a new adUnitId makes a new view through the factory.
    key(adUnitId) {
        AndroidView(
            factory = { context ->
                AMMBannerView(context).apply {
                    holder.adView = this
                    // adInfo wins over adUnitId when given. Like listener, both are read only when
                    // AndroidView creates the view, not on recomposition.
                    setAdInfo(adInfo ?: AdInfo.Builder(adUnitId).build())
                    setAdViewListener(holder.guardedListener(listener))
                    loadAd()
                }
            },
            modifier = modifier
        )
    }

    // Forward lifecycle to the inner view so it pauses/resumes correctly.
    DisposableEffect(lifecycleOwner, adUnitId) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> holder.adView?.onResume()
                Lifecycle.Event.ON_PAUSE -> holder.adView?.onPause()
                else -> Unit
            }
        }
        // Adding the observer replays events up to the current state, so a screen that is already
        // resumed gets ON_RESUME at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Only unregister: a new lifecycleOwner keeps the view; the effect above destroys it.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
