package com.mitetix.admixerssp.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.core.AdNetworkType;

/**
 * Callback for handling the success and failure of Video interstitial ad loading.
 * Use this callback with {@link AMMVideoInterstitial} to receive notifications
 * when a video interstitial ad is ready to be shown or if an error occurs.
 */
public abstract class AMMVideoInterstitialLoadCallback {
    /**
     * @deprecated Use {@link #onSuccessLoadVideoInterstitial(AdNetworkType, AMMVideoInterstitial)} instead.
     */
    @Deprecated
    public void onSuccessLoadVideoInterstitial(@NonNull String adNetworkName, @NonNull AMMVideoInterstitial ammVideoInterstitial) {}

    /**
     * Called when the video interstitial ad has been successfully loaded and is ready to display.
     *
     * @param adNetworkType The type of the ad network that served the ad (e.g., AdNetworkType.ADMIXER).
     * @param ammVideoInterstitial The loaded {@link AMMVideoInterstitial} instance, ready to be shown.
     */
    public void onSuccessLoadVideoInterstitial(@NonNull AdNetworkType adNetworkType, @NonNull AMMVideoInterstitial ammVideoInterstitial) {
        // Forwards to the deprecated String overload using the adapter name, so subclasses that
        // override only the old method are still notified. An override of this method that skips
        // super leaves the old one uncalled.
        onSuccessLoadVideoInterstitial(adNetworkType.getAdapterName(), ammVideoInterstitial);
    }

    /**
     * Called when an error occurs during the ad loading process.
     *
     * @param statusCode The AdMixer error code representing the failure.
     * @param message A human-readable error message describing the failure.
     */
    public abstract void onFailLoadVideoInterstitial(int statusCode, @Nullable String message);
}
