/*
 * Loads and shows a full-screen video ad for one ad unit. The load runs through the mediation of
 * support.BaseAdView; the AdMixer network's own video (an InterstitialVideoAdController, driven by
 * numbered commands) is one of its adapters. Adapter callbacks end in the AdListener: received or
 * failed, then displayed, clicked, completed, skipped and closed.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.mediation.AdAdapter;
import com.mitetix.admixerssp.support.BaseAdView;

public class InterstitialVideoAdView extends BaseAdView {

    private AdListener listener;
    /**
     * Lets CLOSE reach the listener only once per ad; fireOnAdReceived resets it to false so the
     * next ad's close is reported again.
     */
    private boolean closed = false;

    public InterstitialVideoAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialVideoAd created : " + this.getClass().getSimpleName());

        adFormat = "video";
        isInterstitial = 1;
    }

    private void notifyClosed() {

        // The flag is set before the listener runs, so a listener that triggers another close from
        // inside its callback returns here instead of firing a second CLOSE.
        if (closed) {
            return;
        } else {
            closed = true;
        }

        onEventAd(this, AdEvent.CLOSE);
    }

    @Override
    public void setAdViewListener(@Nullable Object listener) {
        // The cast throws ClassCastException for any non-null object that is not an AdListener;
        // with null every notification below is skipped.
        this.listener = (AdListener) listener;
    }

    @Override
    public void onEventAd(Object view, AdEvent event) {
        AdListener.dispatchEvent(listener, event, null);
    }

    public void closeInterstitialVideoAd() {
        if (adInfo != null) {
            AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");

            // Loading and the adapter holding the ad are released before the listener hears
            // CLOSE; with adInfo null nothing happens.
            stopLoad();
            closeLastAdapter();
            notifyClosed();
        }

    }

    @Override
    public void onInterstitialAdClosed(@NonNull String adapter) {
        if (adInfo != null) {
            AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");

            // Loading is stopped first (the view leaves SHOWING, so it can load again), then the
            // closed flag lets CLOSE through only once.
            stopLoad();
            notifyClosed();
        }
    }

    @Override
    public void onInterstitialAdShown(@NonNull String adapter) {
        onEventAd(this, AdEvent.DISPLAYED);

        // The impression log follows the DISPLAYED callback.
        super.onInterstitialAdShown(adapter);
    }

    @Override
    public void onRewardComplete(@NonNull String adapter) {
        super.onRewardComplete(adapter);
        onEventAd(this, AdEvent.COMPLETE);
    }

    @Override
    public void onVideoSkipped(@NonNull String adapter) {
        onEventAd(this, AdEvent.SKIPPED);
    }

    @Override
    public void fireOnAdapterFailed(@NonNull String adapter, int code, @Nullable String msg) {
        if (listener != null) {
            // Names with no AdNetworkType go to the String overload, so the listener still gets the
            // raw name.
            AdNetworkType type = AdNetworkType.fromAdapterName(adapter);
            if (type == AdNetworkType.UNKNOWN) {
                listener.onFailedToReceiveAd(this, adapter, code, msg);
            } else {
                listener.onFailedToReceiveAd(this, type, code, msg);
            }
        }
    }

    @Override
    public void fireOnShowFailed(@NonNull String adapter, int code, @NonNull String msg) {
        if (listener != null) {
            AdNetworkType type = AdNetworkType.fromAdapterName(adapter);
            if (type == AdNetworkType.UNKNOWN) {
                listener.onAdShowFailed(this, adapter, code, msg);
            } else {
                listener.onAdShowFailed(this, type, code, msg);
            }
        }
    }

    @Override
    public void fireOnAdReceived(@NonNull String adapter) {
        // A new ad: its close is reported again.
        closed = false;
        if (listener != null) {
            AdNetworkType type = AdNetworkType.fromAdapterName(adapter);
            if (type == AdNetworkType.UNKNOWN) {
                listener.onReceivedAd(adapter, this);
            } else {
                listener.onReceivedAd(type, this);
            }
        }
    }

    @Override
    public void closeLastAdapter() {
        // Closes the adapter of the previous ad and clears currentAdapter, so a later call does
        // not close it again.
        closeAdapter(currentAdapter, this);
        currentAdapter = null;
    }

    @Override
    public boolean loadAdapter(@NonNull AdAdapter adapter, @NonNull Context c) {
        // Adapters load through their reward interstitial entry point, with this view as the
        // callback target; the adapter's result is returned unchanged.
        return adapter.loadRewardInterstitialAd(c, this);
    }
}
