package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.ads.AMMVideoInterstitial;
import com.mitetix.admixerssp.ads.AMMVideoInterstitialLoadCallback;
import com.mitetix.admixerssp.ads.AdListener;
import com.mitetix.admixerssp.common.core.AdNetworkType;

/**
 * Bridges the load results of the static {@link AMMVideoInterstitial#loadAd} to its
 * {@link AMMVideoInterstitialLoadCallback}: a received ad hands over the video interstitial, ready
 * for show(), and a failure passes on its code and message.
 */
public final class VideoInterstitialAdListener extends AdListener {

    public final AMMVideoInterstitialLoadCallback callback;
    public final AMMVideoInterstitial videoInterstitial;

    public VideoInterstitialAdListener(AMMVideoInterstitialLoadCallback callback, AMMVideoInterstitial videoInterstitial) {
        this.callback = callback;
        this.videoInterstitial = videoInterstitial;
    }

    @Override
    public void onReceivedAd(String adapterName, Object adView) {
        callback.onSuccessLoadVideoInterstitial(adapterName, videoInterstitial);
    }

    @Override
    public void onReceivedAd(AdNetworkType networkType, Object adView) {
        callback.onSuccessLoadVideoInterstitial(networkType, videoInterstitial);
    }

    @Override
    public void onFailedToReceiveAd(Object adView, String adapterName, int errorCode, String errorMsg) {
        callback.onFailLoadVideoInterstitial(errorCode, errorMsg);
    }

    @Override
    public void onFailedToReceiveAd(Object adView, AdNetworkType networkType, int errorCode, String errorMsg) {
        callback.onFailLoadVideoInterstitial(errorCode, errorMsg);
    }
}
