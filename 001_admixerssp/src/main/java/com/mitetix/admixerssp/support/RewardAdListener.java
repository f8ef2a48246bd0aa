package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.ads.AMMRewardVideo;
import com.mitetix.admixerssp.ads.AMMRewardVideoLoadCallback;
import com.mitetix.admixerssp.ads.AdListener;
import com.mitetix.admixerssp.common.core.AdNetworkType;

/**
 * Bridges the load results of the static {@link AMMRewardVideo#loadAd} to its
 * {@link AMMRewardVideoLoadCallback}: a received ad hands over the reward video, ready for
 * show(activity, listener), and a failure passes on its code and message.
 */
public final class RewardAdListener extends AdListener {

    public final AMMRewardVideoLoadCallback callback;
    public final AMMRewardVideo rewardVideo;

    public RewardAdListener(AMMRewardVideoLoadCallback callback, AMMRewardVideo rewardVideo) {
        this.callback = callback;
        this.rewardVideo = rewardVideo;
    }

    @Override
    public void onReceivedAd(String adapterName, Object adView) {
        callback.onSuccessLoadReward(adapterName, rewardVideo);
    }

    @Override
    public void onReceivedAd(AdNetworkType networkType, Object adView) {
        callback.onSuccessLoadReward(networkType, rewardVideo);
    }

    @Override
    public void onFailedToReceiveAd(Object adView, String adapterName, int errorCode, String errorMsg) {
        callback.onFailLoadReward(errorCode, errorMsg);
    }

    @Override
    public void onFailedToReceiveAd(Object adView, AdNetworkType networkType, int errorCode, String errorMsg) {
        callback.onFailLoadReward(errorCode, errorMsg);
    }
}
