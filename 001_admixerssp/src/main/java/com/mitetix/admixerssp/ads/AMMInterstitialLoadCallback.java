package com.mitetix.admixerssp.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.core.AdNetworkType;

/**
 * 전면 광고 로딩 이벤트 콜백.
 * 전면 광고를 로딩하는 AMMInterstitial.loadAd 메서드에 주입된다.
 */
public abstract class AMMInterstitialLoadCallback {
    /**
     * 광고 로딩 성공을 수신한다.
     *
     * @param adapterName 어댑터 이름
     * @param interstitial show() 메서드를 호출하여 화면에 광고를 표시하는 데 사용한다.
     * @deprecated use the typed overload {@link #onSuccessLoadInterstitial(AdNetworkType, AMMInterstitial)}.
     */
    @Deprecated
    public void onSuccessLoadInterstitial(@NonNull String adapterName, @NonNull AMMInterstitial interstitial) {
        // Default empty implementation
    }

    /**
     * 광고 로딩 성공을 수신한다.
     * 기본 구현은 {@link #onSuccessLoadInterstitial(String, AMMInterstitial)} 로 위임하므로 기존
     * 호출 사이트는 변경 없이 호환된다. 신규 사용자는 이 메서드를 override 해야 한다.
     *
     * @param type        어댑터 enum 식별자(커스텀 어댑터는 {@link AdNetworkType#UNKNOWN})
     * @param interstitial show() 메서드를 호출하여 화면에 광고를 표시하는 데 사용한다.
     */
    public void onSuccessLoadInterstitial(@NonNull AdNetworkType type, @NonNull AMMInterstitial interstitial) {
        // Subclasses that only override the String overload still get called. Overriding this
        // method replaces that path unless it calls super.
        onSuccessLoadInterstitial(type.getAdapterName(), interstitial);
    }

    /**
     * 광고 로딩 실패를 수신한다.
     *
     * @param code 실패 코드
     * @param message 실패 사유 텍스트
     */
    public abstract void onFailLoadInterstitial(int code, @Nullable String message);
}
