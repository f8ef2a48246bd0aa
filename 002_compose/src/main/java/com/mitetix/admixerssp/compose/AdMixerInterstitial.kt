package com.mitetix.admixerssp.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.mitetix.admixerssp.ads.AMMInterstitial
import com.mitetix.admixerssp.ads.AdInfo
import com.mitetix.admixerssp.ads.AdListener

/**
 * Remember an interstitial for the current screen.
 *
 * The ad is created once per [adUnitId] and destroyed when the composable
 * leaves composition or the unit id changes.
 *
 * @param adUnitId used to build the request when [adInfo] is `null`.
 * @param adInfo optional request configuration; overrides [adUnitId] if present.
 * @param autoShow if `true`, the ad is shown automatically once loaded.
 * @param listener optional callbacks.
 */
@Composable
fun rememberInterstitialAd(
    adUnitId: String,
    adInfo: AdInfo? = null,
    autoShow: Boolean = false,
    listener: AdListener? = null
): InterstitialAdState {
    val context = LocalContext.current
    val holder = remember(adUnitId) { InterstitialHolder(AMMInterstitial(context)) }

    // Keyed only on adUnitId, so adInfo, autoShow and listener come from the first run and later
    // changes apply only after the unit id changes.
    DisposableEffect(adUnitId) {
        holder.bind(
            adInfo = adInfo ?: AdInfo.Builder(adUnitId).build(),
            autoShow = autoShow,
            delegate = listener
        )
        // Runs when leaving composition, or before rebinding for a new unit id.
        onDispose { holder.destroy() }
    }

    return holder.state
}
