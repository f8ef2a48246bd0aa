/*
 * Wraps an InterstitialAdView behind a start, load and show API and relays its callbacks to one
 * app-supplied AdListener, always passing itself as the ad object. The constructor builds the view
 * only for an Activity context. Otherwise adView stays null, and the start and load calls report a
 * failure instead. startInterstitial passes false to startLoad, while loadInterstitial passes true
 * and sets isLoadOnly. The app must then call showInterstitial, which proceeds only after
 * onReceivedAd has set hasInterstitial. A CLOSE event stops loading before it is forwarded.
 */
package com.mitetix.admixerssp.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.mitetix.admixerssp.common.AdMixerLog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class InterstitialAd implements AdListener {
    /**
     * Set by setAdListener; every relay checks it for null, so events arriving before it is set
     * are dropped.
     */
    private AdListener listener;
    /**
     * Stays null unless the constructor got an Activity, so every delegating method tests it.
     */
    private InterstitialAdView adView = null;
    public boolean isLoadOnly = false;
    /**
     * Set by onReceivedAd and cleared by showInterstitial, so each received ad is shown at most
     * once through this wrapper.
     */
    public boolean hasInterstitial = false;

    /**
     * A null context leaves adView null, as does a ContextWrapper that is not an Activity; a
     * Context that is not a ContextWrapper also skips creation silently.
     */
    public InterstitialAd(Context context) {
        if (context == null) {
            return;
        }

        if (context instanceof ContextWrapper) {
            if (!(context instanceof Activity)) {
                AdMixerLog.d("InterstitialAd", "InterstitialAdView require activity context.");
                return;
            }

            adView = new InterstitialAdView(context);
            adView.setAdViewListener(this);
        }
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void startInterstitial() {
        isLoadOnly = false;
        if (adView != null) {
            adView.startLoad(false);
        } else {
            // With adView null, stopInterstitial does nothing, and the listener hears of the
            // failure synchronously with a null adapter name.
            stopInterstitial();
            if (listener != null) {
                listener.onFailedToReceiveAd(this, null, -2147483647, "InterstitialAdView require activity context.");
            }
        }
    }

    public void stopInterstitial() {
        if (adView != null) {
            adView.stopLoad();
        }
    }

    public void loadInterstitial() {
        isLoadOnly = true;
        if (adView != null) {
            adView.startLoad(true);
        } else {
            stopInterstitial();
            if (listener != null) {
                listener.onFailedToReceiveAd(this, null, -2147483647, "InterstitialAdView require activity context.");
            }
        }
    }

    public void showInterstitial() {
        // Shows nothing after startInterstitial, since isLoadOnly is then false, or before an ad
        // has been received.
        if (!isLoadOnly) return;
        if (!hasInterstitial) return;
        hasInterstitial = false;
        if (adView != null) {
            adView.showInterstitial();
        }
    }

    public void closeInterstitial() {
        if (adView != null) {
            adView.closeInterstitial();
        }
    }

    // onDestroy 구현
    public void onDestroy() { stopInterstitial(); }

    public void setAdInfo(AdInfo adInfo) {
        if (adView != null) {
            adView.setAdInfo(adInfo);
        }
    }

    @Override
    public void onReceivedAd(String adapterName, Object adObject) {
        hasInterstitial = true;
        if (listener != null) {
            // Passes this wrapper rather than adObject, so the app sees the object it created.
            listener.onReceivedAd(adapterName, this);
        }
    }

    @Override
    public void onFailedToReceiveAd(Object adObject, String adapterName, int errorCode, String errorMsg) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, adapterName, errorCode, errorMsg);
        }
    }

    @Override
    public void onEventAd(Object adObject, AdEvent adEvent) {
        // Stopping first tears down the view's core object and pending timer messages before the
        // app's onEventAd runs.
        if (AdEvent.CLOSE.equals(adEvent)) {
            stopInterstitial();
        }
        if (listener != null) {
            listener.onEventAd(this, adEvent);
        }
    }
}
