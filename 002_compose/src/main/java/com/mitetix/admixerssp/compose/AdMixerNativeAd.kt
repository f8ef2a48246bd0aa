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

import com.mitetix.admixerssp.ads.AMMNativeAdView
import com.mitetix.admixerssp.ads.AdInfo
import com.mitetix.admixerssp.ads.AdListener
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder

/**
 * 네이티브 광고를 표시하는 컴포저블.
 *
 * [AMMNativeAdView] 를 생성하고 [NativeAdViewBinder] 를 연결한 뒤 광고를 로드한다.
 * 라이프사이클의 resume/pause 를 광고 뷰에 전달하고, 컴포지션에서 빠지면 광고를 해제한다.
 *
 * ```
 * AdMixerNativeAd(adUnitId = AD_UNIT_ID, binder = myBinder)
 * ```
 *
 * @param adUnitId 발급받은 Ad Unit ID
 * @param binder 네이티브 광고 에셋을 UI에 바인딩하는 binder
 * @param adInfo 광고 요청 정보. null 이면 adUnitId로 기본 생성
 * @param listener 이벤트 콜백
 */
@Composable
fun AdMixerNativeAd(
    adUnitId: String,
    binder: NativeAdViewBinder,
    modifier: Modifier = Modifier,
    adInfo: AdInfo? = null,
    listener: AdListener? = null
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on adUnitId, so the same holder survives recompositions and links the view created in
    // the factory to the lifecycle effect below.
    val holder = remember(adUnitId) { NativeAdHolder() }
    // Declared before the lifecycle effect so, on leaving, it runs after the observer is removed.
    DisposableEffect(adUnitId) { onDispose { holder.destroy() } }

    // Keyed so a new adUnitId makes a new view through the factory.
    key(adUnitId) {
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                AMMNativeAdView(ctx).apply {
                    // Stored before loading so the lifecycle observer can reach the view. It is
                    // null until the factory runs, so earlier resume or pause events do nothing.
                    holder.nativeAdView = this
                    setAdInfo(adInfo ?: AdInfo.Builder(adUnitId).build())
                    setViewBinder(binder)
                    setAdViewListener(holder.guardedListener(listener))
                    loadAd()
                }
            }
        )
    }

    DisposableEffect(lifecycleOwner, adUnitId) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> holder.nativeAdView?.onResume()
                Lifecycle.Event.ON_PAUSE -> holder.nativeAdView?.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Only unregister: a new lifecycleOwner keeps the view; the effect above destroys it.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
