package com.mitetix.admixerssp.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.support.InterstitialAdListener;

/**
 * AdMixer Interstitial Manager
 */
public class AMMInterstitial extends BaseInterstitialManager<InterstitialAdView> {

    /**
     * AMMInterstitial 인스턴스를 생성하며 InterstitialAdView 를 초기화한다.
     *
     * @param context 광고 표시에 사용할 컨텍스트, Activity context 권장
     */
    public AMMInterstitial(@NonNull Context context) {
        // The view and proxy listener are set up before the Activity check, whose early return
        // would skip anything placed after it.
        this.adView = new InterstitialAdView(context);
        this.adView.setAdViewListener(this.proxyListener);

        // Log warning if context is not an Activity
        // show() takes an Activity, so a non-Activity creation context is allowed but discouraged for 'show'.
        if (!(context instanceof Activity)) {
            Context c = context;
            // This unwraps ContextWrapper layers, so a themed wrapper around an Activity still
            // counts as an Activity and does not log.
            while (c instanceof ContextWrapper) {
                if (c instanceof Activity) {
                    return;
                }
                c = ((ContextWrapper) c).getBaseContext();
            }
            AdMixerLog.d("AMMInterstitial", "Initialized with non-Activity context. Please use show(Activity) to display ads.");
        }
    }

    /**
     * Static convenience method for Kotlin (and Java)
     */
    public static void loadAd(@NonNull Context context, @NonNull AdInfo adInfo, @NonNull AMMInterstitialLoadCallback callback) {
        // A new instance is created on every call. Success and failure arrive through the
        // callback, which receives this instance for show().
        AMMInterstitial interstitial = new AMMInterstitial(context);
        interstitial.setAdInfo(adInfo);
        interstitial.setAdListener(new InterstitialAdListener(callback, interstitial));
        interstitial.loadAd();
    }

    /**
     * 삽입 광고 네트워크 요청을 시작한다.
     * InterstitialAdView 가 없으면 등록된 리스너에 실패를 알린다.
     */
    @Override
    public void loadAd() {
        if (adView != null) {
            adView.startLoad();
        } else {
            // With no view, a failure is reported to the listener if one is set. Otherwise the
            // call does nothing.
            if (listenerRef != null) {
                listenerRef.onFailedToReceiveAd(this,
                        AdNetworkType.ADMIXER,
                        -2147483646, "InterstitialAdView requires Activity context.");
            }
        }
    }

    /**
     * 로딩이 완료된 삽입 광고를 화면에 표시한다.
     */
    @Override
    public void showAd() {
        show();
    }

    /**
     * 광고 리소스를 정리하고 리스너 참조를 해제한다.
     */
    @Override
    public void stop() {
        destroy();
    }

    /**
     * Legacy names forward to the current API.
     */
    @Deprecated public void loadInterstitial() { loadAd(); }
    @Deprecated public void showInterstitial() { showAd(); }
    @Deprecated public void stopInterstitial() { stop(); }
}
