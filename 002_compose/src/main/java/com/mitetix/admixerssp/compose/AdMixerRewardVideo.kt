package com.mitetix.admixerssp.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.mitetix.admixerssp.ads.AMMRewardVideo
import com.mitetix.admixerssp.ads.AdInfo
import com.mitetix.admixerssp.ads.AdListener

/**
 * 보상형 비디오 광고를 준비하고 그 상태를 반환하는 컴포저블.
 *
 * adUnitId 가 바뀌면 새 광고 객체로 다시 바인딩하고, 컴포지션에서 빠지면 광고를 해제한다.
 *
 * @param adUnitId 발급받은 보상형 광고 단위 ID
 * @param adInfo 광고 요청 정보. null 이면 adUnitId로 기본 생성
 * @param autoShow 로드 성공 즉시 자동으로 노출할지 여부
 * @param listener 이벤트 콜백
 * @return 광고 상태를 담은 [RewardVideoAdState]
 */
@Composable
fun rememberRewardVideoAd(
    adUnitId: String,
    adInfo: AdInfo? = null,
    autoShow: Boolean = false,
    listener: AdListener? = null
): RewardVideoAdState {
    val context = LocalContext.current
    // A new ad object is created only when adUnitId changes. It keeps the context current at that
    // time.
    val holder = remember(adUnitId) { RewardVideoHolder(AMMRewardVideo(context)) }

    // Keyed only on adUnitId, so a change to adInfo, autoShow or listener alone does not rebind.
    DisposableEffect(adUnitId) {
        holder.bind(adInfo ?: AdInfo.Builder(adUnitId).build(), autoShow, listener)
        onDispose { holder.destroy() }
    }

    return holder.state
}
