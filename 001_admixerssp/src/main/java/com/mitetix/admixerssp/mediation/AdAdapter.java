/*
 * Defines the contract between the mediation layer and one ad network adapter: the caller
 * registers a listener, initializes the adapter with network config and ad-unit info, asks it to
 * load a banner, interstitial, reward, native or video ad, shows a loaded full-screen ad from an
 * activity, and later closes it. Results and user actions
 * flow back through the nested listener, and each callback is tagged with the adapter's name
 * string.
 */
package com.mitetix.admixerssp.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdTrace;
import com.mitetix.admixerssp.common.PrivacyConsent;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public interface AdAdapter {

    String getAdapterName();

    String getAdapterVersion();

    void initAdapter(Context context, ArrayList<AdNetworkInfo> adConfig, AdInfo adInfo);

    boolean loadAd(Context context, RelativeLayout parentAdView);

    boolean loadInterstitialAd(Context context, RelativeLayout parentAdView);

    boolean loadRewardInterstitialAd(Context context, RelativeLayout parentAdView);

    boolean loadNativeAd(Context context, RelativeLayout parentAdView);

    boolean loadVideoAd(Context context, RelativeLayout parentAdView);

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

    /** Shows a loaded full-screen ad from the given activity; false when there is nothing to show. */
    boolean show(Activity activity);

    boolean checkEventFire();

    /** The configured network id (AdNetworkInfo id) this adapter was created for. */
    int getNetworkId();

    void setNetworkId(int networkId);

    /** Comma-separated ids of the networks that failed before this one in the same slot. */
    void setFailedNetworkIds(String failedNetworkIds);

    boolean isBlockedByPrivacy(PrivacyConsent consent);

    void applyPrivacy(Context context, PrivacyConsent consent);

    AdTrace getAdTrace();

    void setResolvedAdFormat(String adFormat);

    /** The adapter's own load timeout in ms; the view's watchdog waits this plus 3 s. */
    long getTimeoutMs();

    /** Config keys the network needs; a network missing one of them is not selected. */
    List<String> getRequiredKeys();

    void onResume();

    void onPause();

    void onDestroy();

    /* Ad adapter listener for callback */
    interface AdAdapterListener {

        void onNativeAdShown(String type);

        /**
         * BaseAdAdapter sends this at most once, behind the same guard that covers the failure
         * callback.
         */
        void onAdReceived(String type);

        void onAdReceiveAdFailed(String type, int errorCode, String error);

        /** The received ad has finished rendering (for the AdMixer banner: its page is displayed). */
        void onAdLoadComplete(String type);

        void onAdShowFailed(String type, int errorCode, String error);

        void onAdClick(String type);

        default void onLeftClicked(String type) {
        }

        default void onRightClicked(String type) {
        }

        void onInterstitialAdShown(String type);

        void onInterstitialAdClosed(String type);

        void onRewardComplete(String type);

        void onEarnedReward(String type);

        default void onVideoSkipped(String type) {
        }

        /** The network has answered the ad request, so the load watchdog may stop. */
        void onHttpResponseReceived(String type);
    }
}
