/*
 * Callback for ad load results: one call on success, one on failure with an error code and extra
 * text, and one for later ad events, each tagged with an untyped network identifier. The typed
 * (AdNetworkType) overloads hand on to the String ones by default, and show events arrive through
 * the onAd… methods; every method is a no-op unless overridden.
 */
package com.mitetix.admixerssp.ads;

import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.core.AdNetworkType;

public abstract class AdListener {
    /**
     * 광고 Response 성공 시,
     * @param adapterName 광고 SDK 타입
     * @param adView 광고 뷰
     */
    public void onReceivedAd(String adapterName, Object adView) {
    }

    /**
     * 광고 Response 성공 시 (typed). 기본 구현은 어댑터 이름으로 String 오버로드에 위임한다.
     */
    public void onReceivedAd(AdNetworkType networkType, Object adView) {
        onReceivedAd(networkType.getAdapterName(), adView);
    }

    /**
     * 광고 Response 실패 시,
     * @param adView 광고 뷰
     * @param adapterName 광고 SDK 타입
     * @param errorCode 에러 코드
     * @param errorMsg 추가정보
     */
    public void onFailedToReceiveAd(Object adView, String adapterName, int errorCode, String errorMsg) {
    }

    /**
     * 광고 Response 실패 시 (typed). 기본 구현은 String 오버로드에 위임한다.
     */
    public void onFailedToReceiveAd(Object adView, AdNetworkType networkType, int errorCode, String errorMsg) {
        onFailedToReceiveAd(adView, networkType.getAdapterName(), errorCode, errorMsg);
    }

    /**
     * 광고 이벤트 발화 시,
     * @param adView 광고 뷰
     * @param event 광고 이벤트 타입
     */
    public void onEventAd(Object adView, AdEvent event) {
    }

    /** 광고 표시 실패 시. */
    public void onAdShowFailed(Object adView, String adapterName, int errorCode, String errorMsg) {
    }

    /** 광고 표시 실패 시 (typed). 기본 구현은 String 오버로드에 위임한다. */
    public void onAdShowFailed(Object adView, AdNetworkType networkType, int errorCode, String errorMsg) {
        onAdShowFailed(adView, networkType.getAdapterName(), errorCode, errorMsg);
    }

    public void onAdDisplayed() {
    }

    public void onAdClicked() {
    }

    public void onAdCompleted() {
    }

    public void onAdClosed() {
    }

    public void onAdSkipped() {
    }

    public void onAdRewarded() {
    }

    /** 리워드 정보와 함께 전달된다. 기본 구현은 인자 없는 {@link #onAdRewarded()} 로 위임한다. */
    public void onAdRewarded(RewardInfo rewardInfo) {
        onAdRewarded();
    }

    /**
     * Maps an {@link AdEvent} to the matching show callback of the listener. EARNEDREWARD goes to
     * {@link #onAdRewarded(RewardInfo)} when reward info is given, otherwise to {@link #onAdRewarded()}.
     */
    public static void dispatchEvent(@Nullable AdListener listener, @Nullable AdEvent event, @Nullable RewardInfo rewardInfo) {
        if (listener == null || event == null) {
            return;
        }
        switch (event) {
            case CLICK:
                listener.onAdClicked();
                break;
            case CLOSE:
                listener.onAdClosed();
                break;
            case DISPLAYED:
                listener.onAdDisplayed();
                break;
            case COMPLETE:
                listener.onAdCompleted();
                break;
            case SKIPPED:
                listener.onAdSkipped();
                break;
            case EARNEDREWARD:
                if (rewardInfo != null) {
                    listener.onAdRewarded(rewardInfo);
                } else {
                    listener.onAdRewarded();
                }
                break;
            default:
                break;
        }
    }
}
