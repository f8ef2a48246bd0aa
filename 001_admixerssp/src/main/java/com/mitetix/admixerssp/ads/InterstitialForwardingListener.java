/*
 * Load results set hasInterstitial before being forwarded to listenerRef: true when an ad is
 * received and false when loading fails. Each show-phase event checks timedOut first, then calls
 * settleShowOutcome before changing any other manager state. Close, skip and show failure also
 * clear hasInterstitial. Reward events go through dispatchReward instead. The listener keeps no
 * state of its own and reads and writes only fields of the shared manager.
 */
package com.mitetix.admixerssp.ads;

import com.mitetix.admixerssp.common.core.AdNetworkType;

/**
 * Forwards ad events to the listener held by a {@link BaseInterstitialManager}
 * and keeps the manager's {@code hasInterstitial} state up to date. Show-phase
 * events are dropped once the manager is flagged as timed out.
 */
public final class InterstitialForwardingListener extends AdListener {

    public final BaseInterstitialManager manager;

    public InterstitialForwardingListener(BaseInterstitialManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceivedAd(String adapterName, Object adView) {
        // The flag is set before forwarding, so a listener that queries the manager inside
        // onReceivedAd already sees the ad as loaded; the other overload below does the same.
        manager.hasInterstitial = true;
        if (manager.listenerRef != null) {
            manager.listenerRef.onReceivedAd(adapterName, adView);
        }
    }

    @Override
    public void onReceivedAd(AdNetworkType networkType, Object adView) {
        manager.hasInterstitial = true;
        if (manager.listenerRef != null) {
            manager.listenerRef.onReceivedAd(networkType, adView);
        }
    }

    @Override
    public void onFailedToReceiveAd(Object adView, String adapterName, int errorCode, String errMsg) {
        manager.hasInterstitial = false;
        if (manager.listenerRef != null) {
            manager.listenerRef.onFailedToReceiveAd(adView, adapterName, errorCode, errMsg);
        }
    }

    @Override
    public void onFailedToReceiveAd(Object adView, AdNetworkType networkType, int errorCode, String errMsg) {
        manager.hasInterstitial = false;
        if (manager.listenerRef != null) {
            manager.listenerRef.onFailedToReceiveAd(adView, networkType, errorCode, errMsg);
        }
    }

    @Override
    public void onAdShowFailed(Object adView, String adapterName, int errorCode, String errMsg) {
        // A show failure reported after a timeout is ignored entirely: settleShowOutcome is not
        // called, hasInterstitial keeps its value, and listenerRef is not notified.
        if (manager.timedOut) {
            return;
        }
        manager.settleShowOutcome();
        manager.hasInterstitial = false;
        if (manager.listenerRef != null) {
            manager.listenerRef.onAdShowFailed(adView, adapterName, errorCode, errMsg);
        }
    }

    @Override
    public void onAdShowFailed(Object adView, AdNetworkType networkType, int errorCode, String errMsg) {
        if (manager.timedOut) {
            return;
        }
        manager.settleShowOutcome();
        manager.hasInterstitial = false;
        if (manager.listenerRef != null) {
            manager.listenerRef.onAdShowFailed(adView, networkType, errorCode, errMsg);
        }
    }

    /**
     * Unlike close, skip or show failure, a display leaves hasInterstitial unchanged, so within
     * this listener it stays true until one of those three events arrives.
     */
    @Override
    public void onAdDisplayed() {
        if (manager.timedOut) {
            return;
        }
        manager.settleShowOutcome();
        if (manager.listenerRef != null) {
            manager.listenerRef.onAdDisplayed();
        }
    }

    @Override
    public void onAdClicked() {
        if (manager.timedOut) {
            return;
        }
        manager.settleShowOutcome();
        if (manager.listenerRef != null) {
            manager.listenerRef.onAdClicked();
        }
    }

    @Override
    public void onAdCompleted() {
        if (manager.timedOut) {
            return;
        }
        manager.settleShowOutcome();
        if (manager.listenerRef != null) {
            manager.listenerRef.onAdCompleted();
        }
    }

    @Override
    public void onAdClosed() {
        if (manager.timedOut) {
            return;
        }
        manager.settleShowOutcome();
        manager.hasInterstitial = false;
        if (manager.listenerRef != null) {
            // Flag the manager while user code runs inside the close callback.
            manager.deferDestroy = true;
            // The finally block resets deferDestroy to false even when the listener's onAdClosed
            // throws, so the flag is set only while that callback runs.
            try {
                manager.listenerRef.onAdClosed();
            } finally {
                manager.deferDestroy = false;
            }
        }
    }

    @Override
    public void onAdSkipped() {
        if (manager.timedOut) {
            return;
        }
        manager.settleShowOutcome();
        manager.hasInterstitial = false;
        if (manager.listenerRef != null) {
            manager.listenerRef.onAdSkipped();
        }
    }

    /**
     * Reward events skip the timedOut check that every show-phase event has, so a reward reported
     * after a timeout is still delivered.
     */
    @Override
    public void onAdRewarded() {
        dispatchReward(null);
    }

    @Override
    public void onAdRewarded(RewardInfo reward) {
        dispatchReward(reward);
    }

    /**
     * Delivers a reward to the {@link OnUserEarnedRewardListener} when one is set,
     * otherwise to the {@link AdListener}, with or without the reward info.
     */
    public void dispatchReward(RewardInfo reward) {
        // When userEarnedRewardListener is set, listenerRef gets no reward callback at all; for
        // example, with both set, only onUserEarnedReward runs.
        if (manager.userEarnedRewardListener != null) {
            // A null reward selects the no-argument overload on whichever listener is used, which
            // is the path taken by onAdRewarded() without arguments.
            if (reward != null) {
                manager.userEarnedRewardListener.onUserEarnedReward(reward);
            } else {
                manager.userEarnedRewardListener.onUserEarnedReward();
            }
            return;
        }
        if (manager.listenerRef != null) {
            if (reward != null) {
                manager.listenerRef.onAdRewarded(reward);
            } else {
                manager.listenerRef.onAdRewarded();
            }
        }
    }
}
