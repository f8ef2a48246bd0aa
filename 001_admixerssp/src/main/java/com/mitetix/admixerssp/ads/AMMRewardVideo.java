/*
 * Wraps an InterstitialRewardVideoAdView in the shared interstitial manager so a rewarded video
 * can be loaded, shown with a reward listener, and torn down. The static loadAd builds an
 * instance, applies AdInfo, wraps the caller's callback in a RewardAdListener, then starts
 * loading. Showing goes through showInternal, which reports a failure unless an ad is ready.
 */
package com.mitetix.admixerssp.ads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.support.RewardAdListener;

public class AMMRewardVideo extends BaseInterstitialManager<InterstitialRewardVideoAdView> {
    public AMMRewardVideo(@NonNull Context context) {
        adView = new InterstitialRewardVideoAdView(context);
        // View events go to the manager's proxyListener, which is built with this manager, not
        // straight to the caller's listener.
        adView.setAdViewListener(proxyListener);
    }

    public static void loadAd(@NonNull Context context, @NonNull AdInfo adInfo, @NonNull AMMRewardVideoLoadCallback ammRewardVideoLoadCallback) {
        final AMMRewardVideo ammRewardVideo = new AMMRewardVideo(context);
        ammRewardVideo.setAdInfo(adInfo);
        ammRewardVideo.setAdListener(new RewardAdListener(ammRewardVideoLoadCallback, ammRewardVideo));
        ammRewardVideo.loadAd();
    }

    @Override
    public void loadAd() {
        if (adView != null) adView.startLoad();
    }

    @Override
    public void showAd() {
        // show() nulls userEarnedRewardListener, so a reward listener stored by an earlier
        // show(activity, listener) is dropped.
        show();
    }

    public void show(@NonNull Activity activity, @NonNull OnUserEarnedRewardListener userEarnedRewardListener) {
        // The base show methods clear this listener, so it must be stored before showInternal
        // runs.
        this.userEarnedRewardListener = userEarnedRewardListener;
        showInternal(activity);
    }

    @Override
    public void stop() {
        // destroy() nulls adView, so loadAd and closeInterstitialVideoAd do nothing afterwards.
        destroy();
    }

    @Deprecated
    public void loadRewardVideoAd() {
        loadAd();
    }

    @Deprecated
    public void showRewardVideoAd() {
        showAd();
    }

    @Deprecated
    public void stopRewardVideoAd() {
        stop();
    }

    /**
     * Closes the currently displayed Reward Video (Interstitial) ad.
     * <p>
     * This method can be used to programmatically dismiss the ad (e.g., when navigating
     * away from the current activity or screen).
     * </p>
     */
    public void closeInterstitialVideoAd() {
        if (adView != null) {
            adView.closeInterstitialVideoAd();
        }
    }
}
