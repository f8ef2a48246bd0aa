/*
 * Holds the state and callback plumbing shared by every adapter: the config stored by initAdapter,
 * the registered listener, and flags that let the result and shown callbacks fire at most once.
 * Subclasses report through the protected fire methods. Each of these checks its flag, sets it,
 * and only then calls the listener if one is set.
 */
package com.mitetix.admixerssp.mediation;

import android.app.Activity;
import android.content.Context;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdTrace;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.PrivacyConsent;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

// Common base for ad adapters
public abstract class BaseAdAdapter implements AdAdapter {

    protected AdAdapter.AdAdapterListener listener;
    /**
     * Shared by the received and failed paths, so whichever fires first wins; initAdapter does not
     * clear it.
     */
    protected boolean isResultFired = false;
    protected boolean isClosedFired = false;
    /**
     * One flag covers both interstitial and native shown events, so firing one suppresses the
     * other.
     */
    protected boolean onShownFired = false;
    protected Context context;
    protected ArrayList<AdNetworkInfo> adConfig;
    protected String adformat;
    protected AdInfo adInfo;
    protected JSONObject keyInfo;
    protected int isInterstitial;
    protected boolean loadOnly = false;
    protected boolean loadResult = false;
    /** Set by the mediation controller before initAdapter. */
    protected int networkId;
    protected String failedNetworkIds;

    @Override
    public void initAdapter(Context context, ArrayList<AdNetworkInfo> adConfig, AdInfo adInfo) {
        this.context = context;
        this.adConfig = adConfig;
        this.adInfo = adInfo;

        // This can fire before any listener is set; with no listener the failure is lost but still
        // marks the result as fired, so the listener must be set before this call for the failure
        // to be seen.
        if (adConfig == null || adConfig.isEmpty())
            fireOnAdReceiveAdFailed(0, "key is null");

        // keyInfo is created only once and kept across later initAdapter calls.
        if (keyInfo == null)
            keyInfo = new JSONObject();
    }

    @Override
    public void setLoadOnly(boolean loadOnly) {
        this.loadOnly = loadOnly;
    }

    @Override
    public boolean isSupportInterstitialClose() {
        return false;
    }

    @Override
    public JSONObject getAdData() {
        return null;
    }

    @Override
    public boolean loadResult() {
        return loadResult;
    }

    @Override
    public boolean checkEventFire(){
        // Marks the result as fired, which silences any later received or failed callback, and
        // reports false.
        isResultFired = true;
        return false;
    }

    @Override
    public void closeAdapter(){
        context = null;
        adConfig = null;
    }

    @Override
    public void setAdAdapterListener(AdAdapter.AdAdapterListener adAdapterListener) {
        this.listener = adAdapterListener;
    }

    @Override
    public boolean onShownFired() {
        return onShownFired;
    }

    protected void fireOnAdReceived() {
        if(isResultFired) {
            return;
        }
        isResultFired = true;
        if (listener != null)
            listener.onAdReceived(getAdapterName());
    }

    protected void fireOnAdReceiveAdFailed(int errorCode, String error) {
        if(isResultFired) {
            return;
        }
        isResultFired = true;
        if (listener != null)
            listener.onAdReceiveAdFailed(getAdapterName(), errorCode, error);
    }

    protected void fireOnInterstitialAdClosed() {

        if(isClosedFired) {
            return;
        }
        isClosedFired = true;
        if (listener != null)
            listener.onInterstitialAdClosed(getAdapterName());
    }

    protected void fireOnInterstitialAdShown() {
        if (onShownFired)
            return;
        onShownFired = true;
        if (listener != null)
            listener.onInterstitialAdShown(getAdapterName());
    }

    protected void fireOnNativeAdShown() {
        if (onShownFired)
            return;
        onShownFired = true;
        if (listener != null)
            listener.onNativeAdShown(getAdapterName());
    }

    protected void fireOnAdClick() {
        if (listener != null)
            listener.onAdClick(getAdapterName());
    }

    protected void fireOnLeftClicked() {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }

    protected void fireOnRightClicked() {
         if (listener != null)
            listener.onRightClicked(getAdapterName());
    }

    /**
     * Routes to the same listener callbacks as fireOnLeftClicked and fireOnRightClicked, with no
     * once-only guard.
     */
    protected void fireOnInterstitialLeftButtonClicked() {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }

    protected void fireOnInterstitialRightButtonClicked() {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }

    @Override
    public boolean show() {
                return false;
    }

    @Override
    public boolean show(Activity activity) {
        return false;
    }

    @Override
    public String getAdapterVersion() {
        return Constants.VERSION_NAME;
    }

    @Override
    public boolean loadVideoAd(Context context, android.widget.RelativeLayout parentAdView) {
        return false;
    }

    @Override
    public boolean canLoadOnly() {
        return false;
    }

    @Override
    public int getNetworkId() {
        return networkId;
    }

    @Override
    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    @Override
    public void setFailedNetworkIds(String failedNetworkIds) {
        this.failedNetworkIds = failedNetworkIds;
    }

    @Override
    public boolean isBlockedByPrivacy(PrivacyConsent consent) {
        return false;
    }

    @Override
    public void applyPrivacy(Context context, PrivacyConsent consent) {
    }

    @Override
    public AdTrace getAdTrace() {
        return null;
    }

    @Override
    public void setResolvedAdFormat(String adFormat) {
        this.adformat = adFormat;
    }

    @Override
    public long getTimeoutMs() {
        return Constants.timeoutMillis;
    }

    @Override
    public List<String> getRequiredKeys() {
        return Collections.emptyList();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    protected void fireOnAdLoadComplete() {
        if (listener != null)
            listener.onAdLoadComplete(getAdapterName());
    }

    protected void fireOnRewardComplete() {
        if (listener != null)
            listener.onRewardComplete(getAdapterName());
    }

    protected void fireOnEarnedReward() {
        if (listener != null)
            listener.onEarnedReward(getAdapterName());
    }

    protected void fireOnVideoSkipped() {
        if (listener != null)
            listener.onVideoSkipped(getAdapterName());
    }

    @Override
    public boolean canInterstitialAd() {
        return true;
    }

    @Override
    public boolean canPopupAd() {
        return false;
    }

    /**
     * Reads adInfo, so initAdapter must have run with a non-null AdInfo first.
     */
    public int getWidth () {
        return AdMixer.getInstance().getWidth(adInfo.getAdUnitId());
    }

    public int getHeight () {
        return AdMixer.getInstance().getHeight(adInfo.getAdUnitId());
    }

}
