/*
 * Loads and shows a full-screen reward video ad for one ad unit and reports results to an
 * AdListener. The load runs through the mediation of support.BaseAdView; the AdMixer network's own
 * video (an InterstitialVideoAdController) is one of its adapters. Adapter callbacks forward
 * display, click, completion, skip, failure and close. A reward earned after a completed video
 * gets a RewardInfo, goes to the listener as EARNEDREWARD and is posted back to the unit's
 * callback URL.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.mediation.AdAdapter;
import com.mitetix.admixerssp.support.BaseAdView;
import com.mitetix.admixerssp.support.ImpressionReporter;

import java.util.HashMap;
import java.util.UUID;

public class InterstitialRewardVideoAdView extends BaseAdView {

	private AdListener listener;
	/**
	 * Ensures CLOSE reaches the listener once per received ad; reset in fireOnAdReceived and set by
	 * notifyClosed.
	 */
	private boolean closeFired = false;

	public InterstitialRewardVideoAdView(Context context) {
		super(context);
		AdMixerLog.d("InterstitialVideoAd created : " + this.getClass().getSimpleName());

		adFormat = "video";
		isInterstitial = 1;
	}

	private void notifyClosed() {
		if (closeFired) // notify only once
			return;
		closeFired = true;
		onEventAd(this, AdEvent.CLOSE);
	}

	/**
	 * The object must implement AdListener, or the cast throws ClassCastException.
	 */
	@Override
	public void setAdViewListener(@Nullable Object listener) {
		this.listener = (AdListener) listener;
	}

	@Override
	public void onEventAd(Object view, AdEvent event) {
		onEventAd(view, event, null);
	}

	@Override
	public void onEventAd(Object view, AdEvent event, @Nullable RewardInfo rewardInfo) {
		AdListener.dispatchEvent(listener, event, rewardInfo);
	}

	/**
	 * 보상 지급: the reward gets a random transaction id, the unit's reward postback is sent with
	 * the custom params of the AdInfo, and the listener hears EARNEDREWARD with the RewardInfo.
	 */
	public void grantReward() {
		RewardInfo rewardInfo = new RewardInfo(UUID.randomUUID().toString());
		ImpressionReporter reporter = (trackingDelegate != null)
				? trackingDelegate.componentProvider.get(ImpressionReporter.class) : null;
		if (reporter != null && adInfo != null) {
			HashMap<String, String> params = new HashMap<>();
			if (adInfo.getCustomParams() != null) params.putAll(adInfo.getCustomParams());
			reporter.repo.sendRewardCallback(adInfo.getAdUnitId(), params);
		}
		onEventAd(this, AdEvent.EARNEDREWARD, rewardInfo);
	}

	/**
	 * 로딩을 중지하고 광고를 닫는다.
	 */
	public void closeInterstitialVideoAd() {
		// Without adInfo, nothing is stopped and no CLOSE is sent.
		if (adInfo != null) {
			AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");
			// The adapter holding the ad is closed too, so a completion after this earns nothing.
			stopLoad();
			closeLastAdapter();
			notifyClosed();
		}
	}

	@Override
	public void onInterstitialAdClosed(@NonNull String mediation) {
		// Loading is stopped first (the view leaves SHOWING, so it can load again); closeFired
		// lets one CLOSE through per ad.
		stopLoad();
		notifyClosed();
	}

	@Override
	public void onInterstitialAdShown(@NonNull String mediation) {
		onEventAd(this, AdEvent.DISPLAYED);
		super.onInterstitialAdShown(mediation);
	}

	@Override
	public void onRewardComplete(@NonNull String mediation) {
		super.onRewardComplete(mediation);
		onEventAd(this, AdEvent.COMPLETE);
	}

	@Override
	public void onEarnedReward(@NonNull String mediation) {
		super.onEarnedReward(mediation);
		grantReward();
	}

	@Override
	public void onVideoSkipped(@NonNull String mediation) {
		onEventAd(this, AdEvent.SKIPPED);
	}

	@Override
	public void fireOnAdapterFailed(@NonNull String name, int errorCode, @Nullable String error) {
		if (listener != null) {
			AdNetworkType type = AdNetworkType.fromAdapterName(name);
			if (type == AdNetworkType.UNKNOWN)
				listener.onFailedToReceiveAd(this, name, errorCode, error);
			else
				listener.onFailedToReceiveAd(this, type, errorCode, error);
		}
	}

	@Override
	public void fireOnShowFailed(@NonNull String name, int errorCode, @NonNull String error) {
		if (listener != null) {
			AdNetworkType type = AdNetworkType.fromAdapterName(name);
			if (type == AdNetworkType.UNKNOWN)
				listener.onAdShowFailed(this, name, errorCode, error);
			else
				listener.onAdShowFailed(this, type, errorCode, error);
		}
	}

	@Override
	public void fireOnAdReceived(@NonNull String mediationName) {
		// Cleared so that the close of a newly received ad is reported even if an earlier ad
		// already fired CLOSE.
		closeFired = false;
		if (listener != null) {
			AdNetworkType type = AdNetworkType.fromAdapterName(mediationName);
			if (type == AdNetworkType.UNKNOWN)
				listener.onReceivedAd(mediationName, this);
			else
				listener.onReceivedAd(type, this);
		}
	}

	@Override
	public void closeLastAdapter() {
		closeAdapter(currentAdapter, this);
		// Cleared after closing, so a second call does not close the same adapter again.
		currentAdapter = null;
	}

	@Override
	public boolean loadAdapter(@NonNull AdAdapter adAdapter, @NonNull Context context) {
		// Asks the adapter for a rewarded interstitial, with this view as its callback.
		return adAdapter.loadRewardInterstitialAd(context, this);
	}
}
