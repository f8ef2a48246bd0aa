package com.mitetix.admixerssp.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.mitetix.admixerssp.ads.AMMVideoInterstitial
import com.mitetix.admixerssp.ads.AdInfo
import com.mitetix.admixerssp.ads.AdListener

/**
 * Remembers a video interstitial for [adUnitId]. With `autoShow = false` (default) call `load()` then
 * `show()` on the returned state; with `autoShow = true` the ad is shown as soon as it is received.
 * The ad is stopped when the composable leaves composition or [adUnitId] changes.
 *
 * @param adUnitId inventory id used for the default request.
 * @param adInfo optional fully-built request; defaults to `AdInfo.Builder(adUnitId).build()`.
 */
@Composable
fun rememberVideoInterstitialAd(
    adUnitId: String,
    adInfo: AdInfo? = null,
    autoShow: Boolean = false,
    listener: AdListener? = null,
): VideoInterstitialAdState {
    val context = LocalContext.current
    // Keyed like the effect below: a new adUnitId builds a fresh ad, and the old effect's
    // onDispose destroys the previous holder.
    val holder = remember(adUnitId) { VideoInterstitialHolder(AMMVideoInterstitial(context)) }
    DisposableEffect(adUnitId) {
        // adInfo, autoShow and listener are read only when the effect starts; changing them alone
        // does not rebind.
        holder.bind(adInfo ?: AdInfo.Builder(adUnitId).build(), autoShow, listener)
        onDispose { holder.destroy() }
    }
    return holder.state
}
