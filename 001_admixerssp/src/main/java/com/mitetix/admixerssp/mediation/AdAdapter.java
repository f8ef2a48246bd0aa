/*
 * Defines the contract between the mediation layer and one ad network adapter: the caller
 * registers a listener, initializes the adapter with network config and ad-unit info, asks it to
 * load a banner, interstitial, reward or native ad, and later closes it. Results and user actions
 * flow back through the nested listener, and each callback is tagged with the adapter's name
 * string.
 */
package com.mitetix.admixerssp.mediation;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixer;

import java.util.ArrayList;

import org.json.JSONObject;

public interface AdAdapter {

    String getAdapterName();

    void initAdapter(Context context, ArrayList<AdMixer.AdnetworkInfo> adConfig, AdInfo adInfo);

    boolean loadAd(Context context, RelativeLayout parentAdView);

    boolean loadInterstitialAd(Context context, RelativeLayout parentAdView);

    boolean loadRewardInterstitialAd(Context context, RelativeLayout parentAdView);

    boolean loadNativeAd(Context context, RelativeLayout parentAdView);

    void closeAdapter();

    void setAdAdapterListener(AdAdapterListener adAdapterListener);

    View getView();

    JSONObject getAdData();

    boolean loadResult();

    boolean canInterstitialAd();

    boolean isSupportInterstitialClose();

    void setLoadOnly(boolean loadOnly);

    boolean onShownFired();

    boolean canLoadOnly();

    boolean canPopupAd();

    boolean show();

    boolean checkEventFire();

    /* Ad adapter listener for callback */
    interface AdAdapterListener {

        void onNativeAdShown(String type);

        /**
         * BaseAdAdapter sends this at most once, behind the same guard that covers the failure
         * callback.
         */
        void onAdReceived(String type);

        void onAdReceiveAdFailed(String type, int errorCode, String error);

        void onAdClick(String type);

        void onLeftClicked(String type);

        void onRightClicked(String type);

        void onInterstitialAdShown(String type);

        void onInterstitialAdClosed(String type);
    }
}
