package com.mitetix.admixerssp.ads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.support.VideoInterstitialAdListener;

/**
 * A {@link BaseInterstitialManager} implementation for displaying video-based interstitial ads.
 * <p>
 * This class provides a simplified and typed API using {@link InterstitialVideoAdView} to manage
 * the lifecycle of mediated video ads, including loading and showing.
 * </p>
 */
public class AMMVideoInterstitial extends BaseInterstitialManager<InterstitialVideoAdView> {
    /**
     * Constructs a new {@code AMMVideoInterstitial} instance.
     *
     * @param context The context used to initialize the underlying {@link InterstitialVideoAdView}.
     */
    public AMMVideoInterstitial(@NonNull Context context) {
        // The view reports back through proxyListener. It already exists here because base-class
        // field initializers run before this constructor body.
        adView = new InterstitialVideoAdView(context);
        adView.setAdViewListener(proxyListener);
    }

    /**
     * Creates, configures, and initiates the loading of a video interstitial ad in a single static call.
     *
     * @param context The context used to initialize the ad view.
     * @param adInfo The {@link AdInfo} model containing the ad configuration details.
     * @param callback The {@link AMMVideoInterstitialLoadCallback} to receive load success or failure notifications.
     */
    public static void loadAd(@NonNull Context context, @NonNull AdInfo adInfo, @NonNull AMMVideoInterstitialLoadCallback callback) {
        // Ad info and listener are set before loading starts, so the load result reaches the
        // callback.
        final AMMVideoInterstitial ammVideoInterstitial = new AMMVideoInterstitial(context);
        ammVideoInterstitial.setAdInfo(adInfo);
        ammVideoInterstitial.setAdListener(new VideoInterstitialAdListener(callback, ammVideoInterstitial));
        ammVideoInterstitial.loadAd();
    }

    /**
     * Begins fetching the video interstitial ad content from the configured mediation waterfall.
     */
    @Override
    public void loadAd() {
        // adView is null after stop() or destroy(), so loading a destroyed instance does nothing.
        if (adView != null) adView.startLoad();
    }

    /**
     * Displays the loaded video ad on the screen.
     */
    @Override
    public void showAd() {
        // show() also clears any reward listener and passes no activity, so the view shows without
        // one.
        show();
    }

    /**
     * Attempts to show the interstitial ad while the specified activity is in the foreground.
     *
     * @param activity The current foreground activity from which to present the ad.
     */
    @Override
    public void showAd(@NonNull Activity activity) {
        show(activity);
    }

    @Override
    public void stop() {
        // stop() detaches the view permanently; create a new instance to show another ad.
        destroy();
    }

    /**
     * @deprecated Use {@link #loadAd()} instead.
     */
    @Deprecated
    public void loadInterstitialVideoAd() {
        loadAd();
    }

    /**
     * @deprecated Use {@link #showAd()} instead.
     */
    @Deprecated
    public void showInterstitialVideoAd() {
        showAd();
    }

    /**
     * @deprecated Use {@link #showAd(Activity)} instead.
     */
    @Deprecated
    public void showInterstitialVideoAd(@NonNull Activity activity) {
        showAd(activity);
    }

    /**
     * @deprecated Use {@link #stop()} instead.
     */
    @Deprecated
    public void stopInterstitialVideoAd() {
        stop();
    }

    /**
     * Closes the currently displayed Video interstitial ad.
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
