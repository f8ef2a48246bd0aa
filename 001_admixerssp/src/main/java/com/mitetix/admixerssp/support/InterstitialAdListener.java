package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.ads.AMMInterstitial;
import com.mitetix.admixerssp.ads.AMMInterstitialLoadCallback;
import com.mitetix.admixerssp.ads.AdListener;
import com.mitetix.admixerssp.common.core.AdNetworkType;

/**
 * Bridges the load results of the static {@link AMMInterstitial#loadAd} to its
 * {@link AMMInterstitialLoadCallback}: a received ad hands over the interstitial, ready for
 * show(), and a failure passes on its code and message.
 */
public final class InterstitialAdListener extends AdListener {

    public final AMMInterstitialLoadCallback callback;
    public final AMMInterstitial interstitial;

    public InterstitialAdListener(AMMInterstitialLoadCallback callback, AMMInterstitial interstitial) {
        this.callback = callback;
        this.interstitial = interstitial;
    }

    @Override
    public void onReceivedAd(String adapterName, Object adView) {
        callback.onSuccessLoadInterstitial(adapterName, interstitial);
    }

    @Override
    public void onReceivedAd(AdNetworkType networkType, Object adView) {
        callback.onSuccessLoadInterstitial(networkType, interstitial);
    }

    @Override
    public void onFailedToReceiveAd(Object adView, String adapterName, int errorCode, String errorMsg) {
        callback.onFailLoadInterstitial(errorCode, errorMsg);
    }

    @Override
    public void onFailedToReceiveAd(Object adView, AdNetworkType networkType, int errorCode, String errorMsg) {
        callback.onFailLoadInterstitial(errorCode, errorMsg);
    }
}
