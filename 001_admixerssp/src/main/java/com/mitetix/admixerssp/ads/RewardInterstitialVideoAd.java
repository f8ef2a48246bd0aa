/*
 * Wraps an InterstitialRewardVideoAdView, registers itself as that view's listener, and forwards
 * each callback to the app's AdListener with itself as the source. startRewardVideoAd loads with
 * startLoad(false). loadRewardVideoAd loads with startLoad(true), and showRewardVideoAd displays
 * the ad later. Failures, skips and closes stop the view's load before being forwarded.
 */
package com.mitetix.admixerssp.ads;

import android.annotation.TargetApi;
import android.content.Context;

import androidx.annotation.RequiresApi;

@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
@RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class RewardInterstitialVideoAd implements AdListener {
    private final InterstitialRewardVideoAdView rewardVideoView;

    public boolean isLoadOnly = false;
    public boolean hasInterstitial = false;
    private AdListener listener;

    public RewardInterstitialVideoAd(Context context) {
        rewardVideoView = new InterstitialRewardVideoAdView(context);
        rewardVideoView.setAdViewListener(this);
    }

    public void setAdInfo(AdInfo adInfo) {
        rewardVideoView.setAdInfo(adInfo);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void startRewardVideoAd() {
        isLoadOnly = false;
        rewardVideoView.startLoad(false);
    }

    public void stopRewardVideoAd() {
        if (rewardVideoView != null)
            rewardVideoView.stopLoad();
    }

    public void loadRewardVideoAd() {
        isLoadOnly = true;
        rewardVideoView.startLoad(true);
    }

    /**
     * Does nothing unless the ad was loaded with loadRewardVideoAd and onReceivedAd has set
     * hasInterstitial. The flag is cleared before showing, so a second call does nothing until
     * another ad arrives.
     */
    public void showRewardVideoAd() {
        if (!isLoadOnly)
            return;
        if (!hasInterstitial)
            return;
        hasInterstitial = false;

        rewardVideoView.showInterstitialVideoAd();
    }

    public void closeRewardVideoAd() {
        if (rewardVideoView != null)
            rewardVideoView.closeInterstitialVideoAd();
    }

    public void onDestroy() {
        stopRewardVideoAd();
    }

    @Override
    public void onReceivedAd(String provider, Object viewObj) {
        hasInterstitial = true;
        if (listener != null) {
            listener.onReceivedAd(provider, this);
        }
    }

    @Override
    public void onFailedToReceiveAd(Object viewObj, String provider, int errorId, String errorMsg) {
        stopRewardVideoAd();
        if (listener != null)
            listener.onFailedToReceiveAd(this, provider, errorId, errorMsg);
    }

    /**
     * A skip or close stops the view's load first, so the listener sees the event after loading
     * has ended.
     */
    @Override
    public void onEventAd(Object viewObj, AdEvent event) {
        if (AdEvent.SKIPPED.equals(event)) {
            stopRewardVideoAd();
        }

        if (AdEvent.CLOSE.equals(event)) {
            stopRewardVideoAd();
        }
        if (listener != null)
            listener.onEventAd(this, event);
    }
}
