package com.mitetix.admixerssp.ads;

import androidx.annotation.NonNull;

/**
 * Callback for managing full-screen ad lifecycle events.
 * This is used to track when a full-screen ad is displayed, dismissed, or clicked.
 */
public abstract class FullScreenContentCallback {

    /**
     * Called when the ad is shown on full screen.
     */
    public void onAdShowedFullScreenContent() {
    }

    /**
     * Called when the ad shown on full screen is clicked.
     */
    public void onAdClicked() {
    }

    /**
     * Called when the ad is dismissed and closed.
     */
    public void onAdDismissedFullScreenContent() {
    }

    /**
     * Called when the ad failed to show on full screen.
     *
     * @param adError The error details for the failed show event.
     */
    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
    }

    /**
     * Called when the video ad has been completed.
     */
    public void onAdCompleted() {
    }
}
