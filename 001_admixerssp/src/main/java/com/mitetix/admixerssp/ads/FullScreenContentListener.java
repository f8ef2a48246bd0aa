package com.mitetix.admixerssp.ads;

/**
 * Adapts {@link AdListener} show events to a {@link FullScreenContentCallback}.
 * Events are dropped while the callback is {@code null}.
 */
public final class FullScreenContentListener extends AdListener {

    public final FullScreenContentCallback callback;

    public FullScreenContentListener(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAdDisplayed() {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
    }

    @Override
    public void onAdClicked() {
        if (callback != null) {
            callback.onAdClicked();
        }
    }

    @Override
    public void onAdCompleted() {
        if (callback != null) {
            callback.onAdCompleted();
        }
    }

    /**
     * A close maps to a dismissal of the full-screen content.
     */
    @Override
    public void onAdClosed() {
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }

    @Override
    public void onAdShowFailed(Object adView, String adapterName, int errorCode, String errorMessage) {
        if (callback != null) {
            // A null message is replaced with a default, so the AdError always carries text.
            // adView and adapterName are not passed on.
            callback.onAdFailedToShowFullScreenContent(new AdError(
                    errorCode, errorMessage != null ? errorMessage : "Ad failed to show."));
        }
    }
}
