package com.mitetix.admixerssp.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.core.AdNetworkType;

/**
 * Callback for handling the success and failure of Rewarded Video ad loading.
 * Use this callback with {@link AMMRewardVideo} to receive notifications
 * when a rewarded video ad is ready to be shown or if an error occurs.
 */
public abstract class AMMRewardVideoLoadCallback {
    /**
     * @deprecated Use {@link #onSuccessLoadReward(AdNetworkType, AMMRewardVideo)} instead.
     */
    @Deprecated
    public void onSuccessLoadReward(@NonNull String adNetworkName, @NonNull AMMRewardVideo ammRewardVideo) {
    }

    /**
     * Called when the rewarded video ad has been successfully loaded and is ready to display.
     *
     * @param adNetworkType The type of the ad network that served the ad (e.g., AdNetworkType.ADMIXER).
     * @param ammRewardVideo The loaded {@link AMMRewardVideo} instance, ready to be shown.
     */
    public void onSuccessLoadReward(@NonNull AdNetworkType adNetworkType, @NonNull AMMRewardVideo ammRewardVideo) {
        // Forwards to the deprecated String overload using the adapter name, so subclasses that
        // override only the old method still get successful loads. An override of this method that
        // skips super leaves the old one uncalled.
        onSuccessLoadReward(adNetworkType.getAdapterName(), ammRewardVideo);
    }

    /**
     * Called when an error occurs during the ad loading process.
     *
     * @param statusCode The AdMixer error code representing the failure.
     * @param message A human-readable error message describing the failure.
     */
    public abstract void onFailLoadReward(int statusCode, @Nullable String message);
}
