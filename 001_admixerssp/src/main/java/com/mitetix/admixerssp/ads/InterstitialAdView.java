/*
 * Drives one interstitial load for the ad unit described by adInfo through the mediation of
 * support/BaseAdView: the winning adapter loads the ad (the AdMixer network through the core
 * InterstitialAdController) and shows it full screen from showAd. Load results and the shown,
 * clicked and closed events go to the listener, normally the AMMInterstitial's proxy listener.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.mediation.AdAdapter;
import com.mitetix.admixerssp.support.BaseAdView;

public class InterstitialAdView extends BaseAdView {

    private AdListener listener;
    /**
     * Guards notifyClosed so CLOSE is delivered once; fireOnAdReceived resets it for the next ad.
     */
    private boolean closed = false;

    public InterstitialAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialAdView created : " + getClass().getSimpleName());
        this.adFormat = "banner";
        this.isInterstitial = 1;
    }

    private void notifyClosed() {
        if (closed) return;
        closed = true;
        onEventAd(this, AdEvent.CLOSE);
    }

    /**
     * Final load failure; a known network name is reported as its AdNetworkType, any other name
     * through the String overload.
     */
    @Override
    public void fireOnAdapterFailed(String adapterName, int errorCode, String errorMsg) {
        if (listener != null) {
            AdNetworkType type = AdNetworkType.fromAdapterName(adapterName);
            if (type == AdNetworkType.UNKNOWN) {
                listener.onFailedToReceiveAd(this, adapterName, errorCode, errorMsg);
            } else {
                listener.onFailedToReceiveAd(this, type, errorCode, errorMsg);
            }
        }
    }

    /**
     * Load success; it re-arms closed so the next CLOSE is reported.
     */
    @Override
    public void fireOnAdReceived(String adapterName) {
        closed = false;
        if (listener != null) {
            AdNetworkType type = AdNetworkType.fromAdapterName(adapterName);
            if (type == AdNetworkType.UNKNOWN) {
                listener.onReceivedAd(adapterName, this);
            } else {
                listener.onReceivedAd(type, this);
            }
        }
    }

    @Override
    public void closeLastAdapter() {
        // Closes the ad being replaced; dropping the reference means it is not closed twice.
        closeAdapter(currentAdapter, this);
        currentAdapter = null;
    }

    @Override
    public void setAdViewListener(Object adEventListener) {
        // The cast throws ClassCastException if the argument is not an AdListener.
        listener = (AdListener) adEventListener;
    }

    @Override
    public void onEventAd(Object view, AdEvent event) {
        AdListener.dispatchEvent(listener, event, null);
    }

    @Override
    public boolean loadAdapter(AdAdapter adapter, Context context) {
        return adapter.loadInterstitialAd(context, this);
    }

    @Override
    public void onInterstitialAdClosed(final String adapterName) {
        // Adapter closes go through notifyClosed, so repeated close events yield a single CLOSE.
        notifyClosed();
    }

    @Override
    public void onInterstitialAdShown(final String adapterName) {
        onEventAd(this, AdEvent.DISPLAYED);

        // 노출 로그 전송
        super.onInterstitialAdShown(adapterName);
    }

    @Override
    public void onNativeAdShown(final String adapterName) {
    }
}
