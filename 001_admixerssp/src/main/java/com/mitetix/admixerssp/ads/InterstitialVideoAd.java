/*
 * Wraps an InterstitialVideoAdView as the entry point for a video interstitial and registers
 * itself as that view's listener. Every callback is relayed to the caller's listener with this
 * object as sender. startInterstitialVideoAd loads and shows automatically, while
 * loadInterstitialVideoAd waits for showInterstitialVideoAd. A skip, close or load failure stops
 * the view.
 */
package com.mitetix.admixerssp.ads;

import android.annotation.TargetApi;
import android.content.Context;

import androidx.annotation.RequiresApi;

/**
 * 전면형 광고(Interstitial)를 관리하는 클래스
 */
@TargetApi(21)
@RequiresApi(21)
public class InterstitialVideoAd implements AdListener {

	public boolean isLoadOnly = false;
	/**
	 * Set by onReceivedAd and cleared by showInterstitialVideoAd, so each received ad is shown at
	 * most once from here.
	 */
	public boolean hasInterstitial = false;

	private final InterstitialVideoAdView adView;
	private AdListener listener;

	public InterstitialVideoAd(Context context) {
		adView = new InterstitialVideoAdView(context);
		adView.setAdViewListener(this);
	}

	/**
	 * AdView 에 필요한 정보 설정
	 *
	 * @param adInfo
	 */
	public void setAdInfo(AdInfo adInfo) {
		adView.setAdInfo(adInfo);
	}

	/**
	 * 광고 상태에 따른 이벤트를 보낼 리스너를 셋팅
	 *
	 * @param listener
	 */
	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * 광고를 로드 (load only 아님)
	 */
	public void startInterstitialVideoAd() {
		isLoadOnly = false;
		adView.startLoad(false);
	}

	/**
	 * 광고를 제거.
	 */
	public void stopInterstitialVideoAd() {
		adView.stopLoad();
	}

	/**
	 * 광고를 로딩
	 */
	public void loadInterstitialVideoAd() {
		isLoadOnly = true;
		// An ad received earlier is not the one this load brings.
		hasInterstitial = false;
		adView.startLoad(true);
	}

	/**
	 * 로드된 광고를 표시함
	 */
	public void showInterstitialVideoAd() {
		// Shows only in load-only mode after a receipt; after startInterstitialVideoAd these
		// checks return without effect.
		if (!isLoadOnly)
			return;
		if (!hasInterstitial)
			return;

		hasInterstitial = false;
		adView.showInterstitialVideoAd();
	}

	/**
	 * 광고를 닫음
	 */
	public void closeInterstitialVideoAd() {
		if (adView != null)
			adView.closeInterstitialVideoAd();
	}

	public void onDestroy() {
		stopInterstitialVideoAd();
	}

	@Override
	public void onEventAd(Object obj, AdEvent event) {
		// Skip and close both stop the view before the caller hears the event.
		if (AdEvent.SKIPPED.equals(event)) {
			stopInterstitialVideoAd();
		}
		if (AdEvent.CLOSE.equals(event)) {
			stopInterstitialVideoAd();
		}
		if (listener != null)
			listener.onEventAd(this, event);
	}

	@Override
	public void onReceivedAd(String mediationName, Object adView) {
		hasInterstitial = true;
		if (listener != null)
			listener.onReceivedAd(mediationName, this);
	}

	@Override
	public void onFailedToReceiveAd(Object obj, String mediationName, int errorCode, String error) {
		stopInterstitialVideoAd();
		if (listener != null)
			listener.onFailedToReceiveAd(this, mediationName, errorCode, error);
	}
}
