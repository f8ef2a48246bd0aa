/*
 * Loads and shows a full-screen video ad for one ad unit and reports results to an AdListener.
 * createAdView starts a timeout on handler message 5, builds request parameters and passes them to
 * an AXAdInterstitialVideoAd. Events from that object come back as strings through
 * responseAXEvent, which stores the asset, shows it unless the load is load-only, and forwards
 * display, click, completion, skip, failure and close. Mediation adapters report through the onAd…
 * callbacks instead. A failure may schedule a reload through message 6 within the timeout and
 * retry limits, and stopLoad cancels both messages.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.core.AXAdInterstitialVideoAd;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;
import com.mitetix.admixerssp.mediation.AdAdapter;

import java.util.Map;

import org.json.JSONObject;

public class InterstitialRewardVideoAdView extends BaseAdView {

	/**
	 * Created in createAdView and set to null by stopLoad, so stopLoad sends its stop command only
	 * when a request object exists.
	 */
	private Object videoAd;
	private AdListener listener;
	private VideoAdAsset videoAsset;
	/**
	 * Ensures CLOSE reaches the listener once per received ad; reset in onAdReceived and set by
	 * notifyClosed and onInterstitialAdClosed.
	 */
	private boolean closeFired = false;
	/**
	 * Set when the timeout message fires; once true, neither failure path retries.
	 */
	private boolean timeoutReached = false;
	/**
	 * Set when a mediation adapter has already reported a receipt, so onAdReceived does not report
	 * the same ad a second time.
	 */
	private boolean mediationReceived = false;
	/**
	 * True from receipt until the first show.
	 */
	private boolean hasAd;

	public InterstitialRewardVideoAdView(Context context) {
		super(context);
		AdMixerLog.d("InterstitialVideoAd created : " + this.getClass().getSimpleName());

		adFormat = "video";
		isInterstitial = 1;
	}

	private void startInterstitialTimer() {
		// A timeout of zero or less falls back to Constants.REQUEST_TIMEOUT; the same rule is
		// applied wherever the timeout is read, so every path compares against one value.
		long timeout = adInfo.getInterstitialTimeout();
		if (timeout <= 0)
			timeout = Constants.REQUEST_TIMEOUT;
		if (timeout > 0) {
			// Message 5 is handled in processHandlerMessage as the timeout, and
			// stopInterstitialTimer removes it by the same code.
			Message msg = handler.obtainMessage(5);
			handler.sendMessageDelayed(msg, timeout);
			AdMixerLog.d("InterstitialVideoAd Timer Started : " + timeout);
		}
	}

	private void stopInterstitialTimer() {
		AdMixerLog.d("InterstitialVideoAd Timer Stopped");
		handler.removeMessages(5);
	}

	private void notifyClosed() {
		if (closeFired) // notify only once
			return;
		closeFired = true;
		if (listener != null)
			listener.onEventAd(this, AdEvent.CLOSE);
	}

	/**
	 * The object must implement AdListener, or the cast throws ClassCastException.
	 */
	protected void setAdViewListener(Object listener) {
		this.listener = (AdListener) listener;
	}

	@Override
	protected void createAdView(String url) {
		AdMixerLog.d("[AdMixer] start Reward InterstitialVideoAd");
		// The timer starts before the request, so the timeout spans the whole load, including any
		// retries.
		startInterstitialTimer();
		videoAd = new AXAdInterstitialVideoAd();

		JSONObject params = new JSONObject();
		try {
			params.put("media_key", AdMixer.getInstance().getMediaKey());
			params.put("adunit_id", adInfo.getAdUnitId());
			params.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
			params.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
			params.put("isInterstitial", isInterstitial);
			params.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
			params.put("videoPlacement",
					AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
			params.put("mute_state", adInfo.getMuteState());
			// # Custom Param
			if (adInfo.getCustomParams() != null) {
				// Custom params become one query-style string in the map's iteration order, e.g.
				// {a=1, b=2} gives "cpl_a=1&cpl_b=2".
				StringBuilder cplStringBuilder = new StringBuilder();
				for (Map.Entry<String, String> entry : adInfo.getCustomParams()
						.entrySet()) {
					if (cplStringBuilder.length() > 0)
						cplStringBuilder.append("&");
					cplStringBuilder
							.append(String.format("cpl_%s=%s", entry.getKey().toString(), entry.getValue().toString()));
				}

				params.put("custom_param", cplStringBuilder.toString());
			}
		} catch (Exception ignore) {
		}

		sendCommand(videoAd, 1, this, null);
		sendCommand(videoAd, 3, mContext, params);
	}

	/**
	 * Event names that match no case are ignored. objParam is left out of the log for
	 * onReceivedAd, where it carries the VideoAdAsset.
	 */
	public void responseAXEvent(Object eventSender, @NonNull String event, Integer intParam, Object objParam) {
		AdMixerLog.d("[AdMixer] InterstitialRewardVideoAdView - " + ", Event : " + event + ", intParam : " + intParam + ", objParam : " + (event.equals("onReceivedAd")? "" : objParam));

		switch (event) {
			case "onReceivedAd":
				// 광고를 수신한 시점
				AdMixerLog.d("[AdMixer] InterstitialRewardVideoAdView " + "InterstitialVideoAd");
				hasAd = true;
				videoAsset = (VideoAdAsset) objParam;
				onAdReceived();

				// load 일때는 보여주지 않는다.
				if (!isLoadOnly()) {
					try {
						AdMixerLog.d("[AdMixer] show InterstitialRewardVideoAdView called");
						if (!hasAd) {
							AdMixerLog.d("[AdMixer] has no ad");
						}
						// Without load-only the ad is shown as soon as it arrives; in load-only
						// mode the caller must call showInterstitialVideoAd later.
						showInterstitialVideoAd();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				break;
			case "onDisplayedAd":
				// 광고가 화면에 노출된 시점
				AdMixerLog.d("[AdMixer] InterstitialVideoAd displayed");
				if (listener != null)
					listener.onEventAd(this, AdEvent.DISPLAYED);
				sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
				break;
			case "onClickedAd":
				// 광고가 클릭된 시점
				AdMixerLog.d("[AdMixer] InterstitialVideoAd clicked");
				sendClickLog();
				onAdClicked();
				break;
			case "onCompletion":
				// 비디오 광고가 완료 된 시점
				AdMixerLog.d("[AdMixer] InterstitialVideoAd completion");
				if (listener != null)
					listener.onEventAd(this, AdEvent.COMPLETION);
				break;
			case "onFailedToReceiveAd":
				// 광고 수신 오류 혹은 광고 표시 오류
				String errorMessage = (String) objParam;
				// intParam is unboxed, so this case needs a non-null Integer; that code is only
				// logged, and the listener receives the fixed code passed below.
				int errorCode = intParam;
				AdMixerLog.d("[AdMixer] InterstitialVideoAd error : " + errorMessage + "(" + errorCode + ")");
				onAdReceiveAdFailed(-2147483640, errorMessage);
				break;
			case "onSkipped":
				// 비디오 광고가 스킵된 시점
				AdMixerLog.d("[AdMixer] InterstitialVideoAd skipped");
				if (listener != null)
					listener.onEventAd(this, AdEvent.SKIPPED);
				break;
			case "onClosedAd":
				AdMixerLog.d("[AdMixer] InterstitialVideoAd closed");
				// Loading is stopped before CLOSE is sent, so the listener sees CLOSE after
				// videoAd has been stopped.
				closeInterstitialVideoAd();
				break;
		}
	}

	/**
	 * 광고가 수신된 시점
	 */
	@Override
	protected void onAdReceived() {
		super.onAdReceived();
		stopInterstitialTimer();
		// Cleared so that the close of a newly received ad is reported even if an earlier ad
		// already fired CLOSE.
		closeFired = false;
		if (adInfo.getIsUseMediation()) {
			// If an adapter already reported through onAdReceived(String), this skips a second
			// report; the flag is then reset for the next ad.
			if (!mediationReceived) {
				// Mediation 수신 처리
				if (listener != null)
					listener.onReceivedAd("AdMixer", this);
			}
			mediationReceived = false;
		} else {
			if (listener != null)
				listener.onReceivedAd(null, this);
		}
	}

	/**
	 * 광고 수신 실패 처리
	 *
	 * @param errorCode
	 * @param msg
	 */
	@Override
	protected void onAdLoadFailed(int errorCode, String msg) {
		if (listener != null)
			listener.onFailedToReceiveAd(this, null, errorCode, msg);
	}

	@Override
	protected void onAdReceiveAdFailed(int errorCode, String msg) {
		// With mediation, the failure goes to the base class under the name "AdMixer" and is not
		// retried here.
		if (adInfo.getIsUseMediation()) {
			super.onAdReceiveAdFailed("AdMixer", errorCode, msg);
		} else {
			super.onAdReceiveAdFailed(errorCode, msg);
			stopInterstitialTimer();
			if (adInfo.isRetry() && !timeoutReached) { // 타임아웃이 지났으면 재시도하지 않는다.
				// If more time has passed since slotLoadingTime than the timeout allows, the
				// failure goes straight to the listener.
				long diffTime = System.currentTimeMillis() - slotLoadingTime;;

				long timeout = adInfo.getInterstitialTimeout();
				if (timeout <= 0)
					timeout = Constants.REQUEST_TIMEOUT;

				AdMixerLog.i("InterstitialrewardVideoAd Time diffTime : " + diffTime + " & timeout : " + timeout);
				if (diffTime > timeout) {
					AdMixerLog.d("Reload timeout");
				} else if ((adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) && (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot())) {
					retryCountInSlot++;
					// Message 6 calls loadAds after 7000 ms, and returning here keeps this failure
					// from the listener.
					handler.sendMessageDelayed(handler.obtainMessage(6), 7000L);
					return;
				}
			}
			onAdLoadFailed(errorCode, msg);
		}
	}

	protected void onAdClicked() {
		if (listener != null)
			listener.onEventAd(this, AdEvent.CLICK);
	}

	/**
	 * 광고를 찾는 요청을 중지하고 정리한다. Adview가 더 이상 필요 없을때 호출하면 된다.
	 */
	@Override
	public void stopLoad() {
		Log.d(InterstitialRewardVideoAdView.class.getSimpleName(), "stopLoad!!!!!!!!InterstitialRewardVideoAdView: " + videoAd);
		if (videoAd != null) {
			AdMixerLog.d("[AdMixer] stop interstitialRewardVideoAd");
			sendCommand(videoAd, 4, null, null);
			videoAd = null;
		}

		// Both pending messages are removed, so neither a retry nor the timeout can call loadAds
		// after the view has been stopped.
		handler.removeMessages(6);
		stopInterstitialTimer();
		super.stopLoad();
	}

	/**
	 * 광고를 표시한다. 광고가 이미 수신된 상태여야 한다.
	 */
	public void showInterstitialVideoAd() {
		try {
			AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
			if (!hasAd) {
				AdMixerLog.d("[AdMixer] has no ad");
				return;
			}
			// Cleared before the command, so repeated calls show one received ad at most once.
			hasAd = false;

			sendCommand(videoAd, 5, null, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 로딩을 중지하고 광고를 닫는다.
	 */
	public void closeInterstitialVideoAd() {
		// Without adInfo, nothing is stopped and no CLOSE is sent.
		if (adInfo != null) {
			AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");
			stopLoad();
			notifyClosed();
		}
	}

	@Override
	protected JSONObject getData() {
		return (JSONObject) sendCommand(videoAd, 6, null, null);
	}

	@Override
	public void onAdReceived(String mediation) {
		super.onAdReceived();
		stopInterstitialTimer();

		if (listener != null) {
			listener.onReceivedAd(mediation, this);
			// Set only when a listener exists, so onAdReceived skips its own report only if this
			// one reached someone.
			mediationReceived = true;
		}
	}

	@Override
	public void onAdReceiveAdFailed(String mediation, int errorCode, String msg) {
		super.onAdReceiveAdFailed(mediation, errorCode, msg);
		stopInterstitialTimer();

		// Uses the same timeout and retry limits as the non-mediation path, but a retry here only
		// increments retryCountInSlot and returns, without posting message 6 or notifying the
		// listener.
		if (!timeoutReached) { // 타임아웃이 지났으면 재시도하지 않는다.
			long diffTime = System.currentTimeMillis() - slotLoadingTime;

			long timeout = adInfo.getInterstitialTimeout();
			if (timeout <= 0)
				timeout = Constants.REQUEST_TIMEOUT;

			AdMixerLog.i("InterstitialrewardVideoAd Time diffTime : " + diffTime + " & timeout : " + timeout);
			if (diffTime > timeout) {
				AdMixerLog.d("Reload timeout");
			} else if ((adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) && (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot())) {
				retryCountInSlot++;
				return;
			}
		}
		fireOnAdapterFailed(mediation, errorCode, msg);
	}

	@Override
	public void onInterstitialAdClosed(String mediation) {
		// Shares closeFired with notifyClosed, so a close from an adapter and one from videoAd
		// together give one CLOSE event.
		if (closeFired)
			return;
		closeFired = true;
		if (listener != null)
			listener.onEventAd(this, AdEvent.CLOSE);
	}

	@Override
	public void onInterstitialAdShown(String mediation) {
		if (listener != null)
			listener.onEventAd(this, AdEvent.DISPLAYED);
		sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
	}

	@Override
	public void onNativeAdShown(String mediation) {
	}

	@Override
	public void onAdClick(String mediation) {
		onAdClicked();
		sendClickLog();
	}

	@Override
	public void onLeftClicked(String mediation) {
		if (listener != null)
			listener.onEventAd(this, AdEvent.LEFT_CLICK);
	}

	@Override
	public void onRightClicked(String mediation) {
		if (listener != null)
			listener.onEventAd(this, AdEvent.RIGHT_CLICK);
	}

	protected void fireOnAdFailedToReceive(int errorCode, String error) {
	}

	protected void fireOnAdapterFailed(String name, int errorCode, String error) {
		if (listener != null)
			listener.onFailedToReceiveAd(this, name, errorCode, error);
	}

	@Override
	protected void fireOnAdReceived(String mediationName) {
		if (listener != null)
			listener.onReceivedAd(mediationName, this);
	}

	protected void fireOnAdClicked(String mediationName) {
		if (listener != null)
			listener.onEventAd(this, AdEvent.CLICK);
	}

	protected void initAdControl() {
	}

	@Override
	protected void closeLastAdapter() {
		closeAdapter(loadingAdapter, this);
		// Cleared after closing, so a second call does not close the same adapter again.
		loadingAdapter = null;
	}

	@Override
	protected boolean loadAdapter(AdAdapter adAdapter, Context context) {
		// Asks the adapter for a rewarded interstitial, with this view as its callback.
		return adAdapter.loadRewardInterstitialAd(context, this);
	}

	@Override
	protected void processHandlerMessage(Message msg) {
		switch (msg.what) {
			case 5:
				// Timeout 처리 모든 과정을 Timeout처리
				AdMixerLog.d("InterstitialVideoAd Timer Timeout");
				long timeout = adInfo.getInterstitialTimeout();
				if (timeout <= 0)
					timeout = Constants.REQUEST_TIMEOUT;
				// Backdating slotLoadingTime by timeout+1 makes any later diffTime exceed the
				// timeout. For example, timeout 5000 sets it to now-5001, so a failure during this
				// final load skips the retry branch.
				slotLoadingTime = System.currentTimeMillis() - (timeout + 1);
				timeoutReached = true;
				loadAds();
				break;
			case 6:
				// Reload posted by onAdReceiveAdFailed after its 7000 ms delay.
				loadAds();
				break;
			default:
				super.processHandlerMessage(msg);
				break;
		}
	}
}
