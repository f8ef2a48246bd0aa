/*
 * Drives one interstitial load for an ad unit described by adInfo. The load runs through the core
 * AXAdInterstitial object via sendCommand, or, when mediation is on, through BaseAdView adapters.
 * createAdView starts a timeout message and builds a JSON request from AdMixer settings and the
 * popup or countdown options. It then registers this view with the core object and issues the
 * load. Core results return as string events in responseAXEvent, and adapter results come through
 * the on... overrides. Both paths report to the same listener, normally the InterstitialAd
 * wrapper. Handler message 5 marks a timeout, and message 6 retries under the rules in
 * onAdReceiveAdFailed.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.core.AXAdInterstitial;
import com.mitetix.admixerssp.mediation.AdAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdView extends BaseAdView {

    /**
     * Set when the core reports a received ad and cleared when show is sent, so non-mediation
     * showInterstitial sends show once per ad.
     */
    private boolean hasAd = false;
    private AdListener listener;
    /**
     * Core interstitial object, recreated by each createAdView and nulled by stopLoad after the
     * destroy command.
     */
    private Object axInterstitial = null;
    /**
     * Guards notifyClosed so CLOSE is delivered once; both onAdReceived variants reset it for the
     * next ad.
     */
    private boolean closed = false;
    /**
     * Set when timer message 5 fires; from then on a non-mediation failure goes straight to
     * onAdLoadFailed without retrying, and nothing in this class clears it.
     */
    private boolean timeoutReached = false;
    /**
     * Set when an adapter reports an ad, so the following onAdReceived skips its own AdMixer
     * callback; cleared there.
     */
    private boolean mediationAdReceived = false;
    /**
     * Taken from createAdView's houseAd argument and used as the placement id when a mediation
     * load succeeds with a house ad.
     */
    private String houseAdName;

    public InterstitialAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialAdView created : " + getClass().getSimpleName());
        this.adFormat = "banner";
        this.isInterstitial = 1;
    }

    /**
     * Non-positive interstitial timeouts fall back to Constants.REQUEST_TIMEOUT; no timer is
     * scheduled only if that fallback is also non-positive.
     */
    private void startTimer() {
        long timeout = adInfo.getInterstitialTimeout();
        if (timeout <= 0) timeout = Constants.REQUEST_TIMEOUT;

        if (timeout > 0) {
            // message 5: interstitial timer
            Message msg = handler.obtainMessage(5);
            handler.sendMessageDelayed(msg, timeout);

            AdMixerLog.d("Interstitial Timer Started : " + timeout);
        }
    }

    /**
     * Removing when nothing is pending has no effect, which is why success, failure and stop paths
     * all call it.
     */
    private void stopTimer() {
        handler.removeMessages(5);

        AdMixerLog.d("Interstitial Timer Stopped");
    }

    private void notifyClosed() {
        if (closed) return;
        closed = true;
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLOSE);
        }
    }

    protected void fireOnAdFailedToReceive(int errorCode, String errorMsg) {
    }

    protected void fireOnAdapterFailed(String adapterName, int errorCode, String errorMsg) {
    }

    @Override
    protected void fireOnAdReceived(String adapterName) {
        if (listener != null) {
            listener.onReceivedAd(adapterName, this);
        }
    }

    protected void fireOnAdClicked(String adapterName) {
    }

    protected void initAdControl() {
    }

    @Override
    protected void closeLastAdapter() {
        // Drops the reference after closing, so the same loading adapter is not closed twice.
        closeAdapter(loadingAdapter, this);
        loadingAdapter = null;
    }

    public void setAdViewListener(Object adEventListener) {
        // The cast throws ClassCastException if the argument is not an AdListener.
        listener = (AdListener) adEventListener;
    }

    @Override
    protected void createAdView(final String houseAd) {
        AdMixerLog.d("[AdMixer] start interstitial");
        startTimer();
        axInterstitial = new AXAdInterstitial();

        // Any exception while filling these keys stops further puts, and the partly filled object
        // is still sent.
        JSONObject jo = new JSONObject();

        try {
            jo.put("media_key", AdMixer.getInstance().getMediaKey());
            jo.put("adunit_id", adInfo.getAdUnitId());
            jo.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            jo.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            if (!TextUtils.isEmpty(houseAd)) {
                jo.put("houseAd", houseAd);
                this.houseAdName = houseAd;
            }
        } catch (Exception e) {
        }

        // One popup_option object is shared by the popup, countdown and close_bound steps, so
        // later steps add keys to it and put the same object again.
        JSONObject popupAdOption = new JSONObject();

        if(adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) &&
                adInfo.getPopupAdOption() != null) {
            try {
                popupAdOption.put("disable_backKey", adInfo.getPopupAdOption().isDisableBackKey);
                popupAdOption.put("use_right_button", adInfo.getPopupAdOption().isUseRightButton);
                if(adInfo.getPopupAdOption().leftButtonText != null) {
                    popupAdOption.put("left_button_text", adInfo.getPopupAdOption().leftButtonText);
                }
                if(adInfo.getPopupAdOption().leftButtonColor != null) {
                    popupAdOption.put("left_button_color", adInfo.getPopupAdOption().leftButtonColor);
                }
                if(adInfo.getPopupAdOption().rightButtonText != null) {
                    popupAdOption.put("right_button_text", adInfo.getPopupAdOption().rightButtonText);
                }
                if(adInfo.getPopupAdOption().rightButtonColor != null) {
                    popupAdOption.put("right_button_color", adInfo.getPopupAdOption().rightButtonColor);
                }
                if(adInfo.getPopupAdOption().buttonFrameColor != null) {
                    popupAdOption.put("button_frame_color", adInfo.getPopupAdOption().buttonFrameColor);
                }
                jo.put("popup_option", popupAdOption);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.CountDown) &&
                adInfo.getPopupAdOption() != null) {
            try {
                // A countType of 0 is still sent, while time must be positive; e.g. countType 1
                // with time 0 yields only countdown_type.
                if(adInfo.getPopupAdOption().countType >= 0) {
                    popupAdOption.put("countdown_type", adInfo.getPopupAdOption().countType);
                }
                if(adInfo.getPopupAdOption().time > 0) {
                    popupAdOption.put("countdown_type_count", adInfo.getPopupAdOption().time);
                }
                jo.put("popup_option", popupAdOption);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // close_bound is added for any ad type when the bound is positive, which attaches
            // popup_option even when neither branch above ran.
            if(adInfo.getBound() > 0) {
                popupAdOption.put("close_bound", adInfo.getBound());
                jo.put("popup_option", popupAdOption);
            }

            // 광고 닫기버튼 노출 딜레이시간 설정
            jo.put("close_btn_delay", AdMixer.getInstance().getRTBCloseButtonDelay());

            // The type is sent as its enum ordinal, so reordering the InterstitialAdType constants
            // changes the value sent.
            jo.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
            jo.put("use_background_alpha", adInfo.isUseBackgroundAlpha());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // command 1: register listener, command 3: load
        sendCommand(axInterstitial, 1, this, null);
        sendCommand(axInterstitial, 3, mContext, jo);

    }

    @Override
    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case 5:
                AdMixerLog.d("Interstitial Timer Timeout");
                long timeout = adInfo.getInterstitialTimeout();
                if (timeout <= 0) timeout = Constants.REQUEST_TIMEOUT;
                // Backdating slotLoadingTime by timeout + 1 ms means a later loadTime > timeout
                // check already holds; e.g. timeout 5000 places the slot start 5001 ms in the
                // past.
                slotLoadingTime = System.currentTimeMillis() - (timeout + 1);
                timeoutReached = true;
                loadAds();
                break;
            case 6:
                // immediate reload
                loadAds();
                break;
            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    /**
     * Dispatches the core object's string events; unknown event names fall to the default and are
     * ignored.
     */
    public void responseAXEvent(Object adObject, @NonNull String event, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] interstitialAdEvent - " + ", Event : " + event + ", intParam : " + intParam + ", objParam : " + objParam);

        switch (event) {
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received interstitial");
                hasAd = true;
                onAdReceived();
                // Unless the load is load-only, show is sent at once and hasAd is cleared, so a
                // later non-mediation showInterstitial finds no ad.
                if(!isLoadOnly()) {
                    try {
                        AdMixerLog.d("[AdMixer] show interstitial called");
                        if (!hasAd) {
                            AdMixerLog.d("[AdMixer] has no ad");
                        }
                        hasAd = false;
                        // command 5: show
                        sendCommand(axInterstitial, 5, null, null);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "onFailedToReceiveAd":
                int error = (int) intParam;
                String errorMsg = (String) objParam;
                AdMixerLog.d("[AdMixer] interstitial error : " + errorMsg + "(" + error + ")");

                // The core's own error code is only logged, and a fixed code is passed on; return
                // skips the rest of the switch.
                onAdReceiveAdFailed(-2147483640, errorMsg);

                return;

            case "onClickedAd":
                AdMixerLog.d("[AdMixer] interstitial clicked");
                onAdClicked();
                sendClickLog();
                break;

            case "onDisplayedAd":
                AdMixerLog.d("[AdMixer] interstitial displayed");

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }

                // 노출 로그 전송 함수를 직접 호출
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                break;

            case "onClosedAd":
                AdMixerLog.d("[AdMixer] interstitial closed");
                notifyClosed();
                break;
            // for popup type ad
            case "onRightButtonClicked":
                AdMixerLog.d("[AdMixer] interstitial Right Button clicked");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.RIGHT_CLICK);
                }
                break;
            case "onLeftButtonClicked":
                AdMixerLog.d("[AdMixer] interstitial Left Button clicked");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.LEFT_CLICK);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Success path for core loads: it stops the timeout and re-arms closed so the next CLOSE is
     * reported.
     */
    @Override
    protected void onAdReceived() {
        super.onAdReceived();
        stopTimer();
        closed = false;

        // 매체 광고 요청 시
        if (adInfo.getIsUseMediation()){
            if(listener != null){
                // 매체 광고 로드 성공 시 세일즈 광고 체크
                if (!mediationAdReceived) {
                    listener.onReceivedAd("AdMixer", this);
                }
                mediationAdReceived = false;
                // 매체 광고 로드 성공 시 세일즈 광고 존재할 경우 노출
                if (!TextUtils.isEmpty(AdMixer.getInstance().getAdaptorNames()) && !TextUtils.isEmpty(houseAdName)) {
                    listener.onReceivedAd(houseAdName, this);
                }
            }
        } else {
            if (listener != null) {
                // Without mediation the placement id is null.
                listener.onReceivedAd(null, this);
            }
        }
    }

    @Override
    protected void onAdLoadFailed(int errorCode, String errorMsg) {
        // Final failure report, always tagged "AdMixer" as the placement id.
        if (listener != null) {
            listener.onFailedToReceiveAd(this, "AdMixer", errorCode, errorMsg);
        }
    }

    /**
     * Without mediation the load gives up when retry is off, when the timer has fired, when the
     * slot has loaded longer than the timeout, or when the retry limit is reached (-1 means no
     * limit). Otherwise it counts a retry and reloads through message 6 after 7000 ms. E.g.
     * timeout 5000, a failure 3000 ms in, and retryCountInSlot 0 with a max of 2 schedule a reload
     * and set the count to 1.
     */
    @Override
    protected void onAdReceiveAdFailed(int errorCode, final String errorMsg) {
        // 매체 광고 요청 시
        if (adInfo.getIsUseMediation()){
            // With mediation it hands off to the adapter-failure overload, which may load house
            // ads and tells the listener.
            onAdReceiveAdFailed("AdMixer", errorCode, errorMsg);
            stopTimer();
        } else {
            super.onAdReceiveAdFailed(errorCode, errorMsg);

            stopTimer();

            if (!adInfo.isRetry() || timeoutReached) {
                onAdLoadFailed(errorCode, errorMsg);
                return;
            }
            long loadTime = System.currentTimeMillis() - slotLoadingTime;

            long timeout = adInfo.getInterstitialTimeout();
            if (timeout <= 0) timeout = Constants.REQUEST_TIMEOUT;
            AdMixerLog.i("Interstitial Time diffTime : " + loadTime + " & timeout : " + timeout);
            if (loadTime > timeout) {
                AdMixerLog.d("Reload timeout");
                onAdLoadFailed(errorCode, errorMsg);
                return;
            }

            if (adInfo.getMaxRetryCountInSlot() != -1 && retryCountInSlot >= adInfo.getMaxRetryCountInSlot()) {
                onAdLoadFailed(errorCode, errorMsg);
                return;
            }
            if (adInfo.getMaxRetryCountInSlot() != -1 && retryCountInSlot >= adInfo.getMaxRetryCountInSlot()) {
                onAdLoadFailed(errorCode, errorMsg);
                return;
            }

            retryCountInSlot++;
            // message 6: immediate reload
            handler.sendMessageDelayed(handler.obtainMessage(6), 7000L);
        }
    }

    protected void onAdClicked() {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    /**
     * Destroys the core object first, then clears pending reload and timeout messages and lets
     * BaseAdView finish; a second call skips the destroy because axInterstitial is null.
     */
    @Override
    public void stopLoad() {

        if (axInterstitial != null) {
            AdMixerLog.d("[AdMixer] stop interstitial");
            // command 4: destroy
            sendCommand(axInterstitial, 4, null, null);
            axInterstitial = null;
        }

        handler.removeMessages(6);
        stopTimer();

        super.stopLoad();
    }

    @Override
    protected boolean loadAdapter(AdAdapter adapter, Context context) {
        return adapter.loadInterstitialAd(context, this);
    }

    /**
     * Without mediation it shows only a received, unshown ad. With mediation it prefers the
     * current adapter, otherwise sends show to the core object without checking hasAd. Any
     * Throwable is caught and printed, never reaching the caller.
     */
    public void showInterstitial() {
        try {
            AdMixerLog.d("[AdMixer] show interstitial called");
            if (!adInfo.getIsUseMediation()) {
                if (!hasAd) {
                    AdMixerLog.d("[AdMixer] has no ad");
                    return;
                }
                hasAd = false;
                sendCommand(axInterstitial, 5, null, null);
            } else {
                if (currentAdapter != null) {
                    AdMixerLog.d("[AdMixer] show currentAdapter called");
                    currentAdapter.show();
                } else {
                    sendCommand(axInterstitial, 5, null, null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only once adInfo is set. InterstitialAd's CLOSE handling then calls stopLoad again,
     * which finds axInterstitial null and only clears messages.
     */
    public void closeInterstitial() {
        if (adInfo != null) {
            AdMixerLog.d("Interstitial Ad will closed ( " + adInfo.getAdUnitId() + " )");
            stopLoad();
            notifyClosed();
        }
    }

    @Override
    protected JSONObject getData() {
        // command 6: get all params
        Object obj = sendCommand(axInterstitial, 6, null, null);
        return (JSONObject) obj;
    }

    /**
     * Adapter success path: it reports the adapter name and sets mediationAdReceived only when a
     * listener is present.
     */
    @Override
    public void onAdReceived(final String adapterName) {
        stopTimer();
        closed = false;

        if (listener != null) {
            listener.onReceivedAd(adapterName, this);

            mediationAdReceived = true;
        }
    }

    @Override
    public void onAdReceiveAdFailed(String adapterName, int errorCode, String errorMsg) {

        // The base class receives a fixed error code, while the listener below gets the adapter's
        // own errorCode.
        super.onAdReceiveAdFailed(adapterName, -2147483640, errorMsg);

        // 매체 광고 + 신디케이션 확인
        if (adInfo.getIsUseMediation() && (AdMixer.getInstance().getNetworkReqType() != 1 && !createHouse)) {
            // 세일즈 광고 로드
            loadHouseAds();
        }

        if (listener != null) {
            listener.onFailedToReceiveAd(this, adapterName, errorCode, errorMsg);
        }
    }

    @Override
    public void onInterstitialAdClosed(final String adapterName) {
        // Adapter closes also go through notifyClosed, so together with the core onClosedAd event
        // they yield a single CLOSE.
        notifyClosed();
    }

    @Override
    public void onInterstitialAdShown(final String adapterName) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.DISPLAYED);
        }

        // 노출 로그 전송 함수를 직접 호출
        sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
    }

    @Override
    public void onNativeAdShown(final String adapterName) {
    }

    @Override
    public void onAdClick(final String adapterName) {
        onAdClicked();
        sendClickLog();
    }

    @Override
    public void onLeftClicked(final String adapterName) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.LEFT_CLICK);
        }
    }

    @Override
    public void onRightClicked(final String adapterName) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.RIGHT_CLICK);
        }
    }

}
