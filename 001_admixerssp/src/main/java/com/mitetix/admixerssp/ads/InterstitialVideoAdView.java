/*
 * Loads and shows a full-screen video ad for one ad unit. It works either directly, through an
 * AXAdInterstitialVideoAd driven by numbered commands, or through mediation adapters handled by
 * BaseAdView. createAdView starts a load timer, builds a JSON request and sends it to the ad
 * object. Results come back as string events in responseAXEvent or as adapter callbacks, and both
 * paths end in the AdListener. Handler message 5 marks timer expiry and message 6 triggers a
 * delayed reload, and both run loadAds again. Failures retry after seven seconds while the slot's
 * time budget and retry count allow.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.core.AXAdInterstitialVideoAd;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;
import com.mitetix.admixerssp.mediation.AdAdapter;

import org.json.JSONObject;

public class InterstitialVideoAdView extends BaseAdView {

    /**
     * Held only as Object and reached only through sendCommand; recreated by each createAdView and
     * set to null by stopLoad.
     */
    private Object adView;
    private AdListener listener;
    /**
     * Set by the onReceivedAd event and cleared by showInterstitialVideoAd, so one received ad is
     * shown at most once.
     */
    private boolean adReceived;
    private VideoAdAsset videoAsset;
    /**
     * Lets CLOSE reach the listener only once per ad; onAdReceived() resets it to false so the
     * next ad's close is reported again.
     */
    private boolean closed = false;

    // set once the load timer has expired; disables further retries
    private boolean timedOut = false;

    public InterstitialVideoAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialVideoAd created : " + this.getClass().getSimpleName());

        adFormat = "video";
        // Sent as the isInterstitial field of the load request built in createAdView.
        isInterstitial = 1;
    }


    private void startTimer() {
        // A timeout of zero or below falls back to Constants.REQUEST_TIMEOUT, so a unit with
        // timeout 0 uses the shared default; the second check skips the timer only if that default
        // is also not positive.
        long timeout = adInfo.getInterstitialTimeout();
        if (timeout <= 0) {
            timeout = Constants.REQUEST_TIMEOUT;
        }

        if (timeout > 0) {
            // message 5: interstitial load timeout
            Message msg = handler.obtainMessage(5);
            handler.sendMessageDelayed(msg, timeout);
            AdMixerLog.d("InterstitialVideoAd Timer Started : " + timeout);
        }
    }

    private void stopTimer() {
        // Dropping pending message 5 keeps a load that already ended from running the timeout
        // path; called on success, on failure and on stop.
        handler.removeMessages(5);
        AdMixerLog.d("InterstitialVideoAd Timer Stopped");
    }

    private void notifyClosed() {

        // The flag is set before the listener runs, so a listener that triggers another close from
        // inside onEventAd returns here instead of firing a second CLOSE.
        if (closed) {
            return;
        } else {
            closed = true;
        }

        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLOSE);
        }
    }

    protected void setAdViewListener(Object listener) {
        // The cast throws ClassCastException for any non-null object that is not an AdListener;
        // with null every notification below is skipped.
        this.listener = (AdListener) listener;
    }
    

    @Override
    protected void createAdView(final String content) {
        AdMixerLog.d("[AdMixer] start InterstitialVideoAd");

        // The timer starts before the ad object exists, so the timeout covers building the request
        // and both commands below.
        startTimer();
        adView = new AXAdInterstitialVideoAd();

        JSONObject extra = new JSONObject();
        try {
            extra.put("media_key", AdMixer.getInstance().getMediaKey());
            extra.put("adunit_id", adInfo.getAdUnitId());
            extra.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            extra.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            extra.put("isInterstitial", isInterstitial);
            extra.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            extra.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
            extra.put("mute_state", adInfo.getMuteState());
        } catch (Exception e) {
        }

        // command 1: register listener, command 3: load ad
        sendCommand(adView, 1, this, null);
        // Registration is sent before the load command because command 1 hands over this view,
        // which then receives the results in responseAXEvent.
        sendCommand(adView, 3, mContext, extra);

    }

    @Override
    protected void processHandlerMessage(Message message) {
        switch (message.what) {
            case 5:
                AdMixerLog.d("InterstitialVideoAd Timer Timeout");

                long timeout = adInfo.getInterstitialTimeout();
                if (timeout <= 0) {
                    timeout = Constants.REQUEST_TIMEOUT;
                }
                // Moves slotLoadingTime back by timeout + 1 ms, so any later diffTime is larger
                // than timeout. For example, a timeout of 5000 puts it 5001 ms in the past.
                // Together with timedOut, this stops retries for the slot before loadAds runs
                // again.
                slotLoadingTime = System.currentTimeMillis() - (timeout + 1);
                timedOut = true;
                loadAds();
                break;
            // Posted by both onAdReceiveAdFailed methods seven seconds after a failure that is
            // still eligible to retry.
            case 6:
                loadAds();
                break;
            default:
                super.processHandlerMessage(message);
                break;
        }
    }

    /**
     * Receives events from the ad object registered by command 1. Names must match exactly, and
     * unknown names are ignored.
     */
    public void responseAXEvent(Object sender, @NonNull String event, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] InterstitialVideoAd - , Event : " + event +
                ", intParam : " + intParam + ", objParam : " + (event.equals("onReceivedAd") ? "" : objParam));
        switch (event) {
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received InterstitialVideoAd");
                adReceived = true;
                // The cast throws if the event carries anything other than a VideoAdAsset or null.
                videoAsset = (VideoAdAsset) objParam;
                onAdReceived();
                // Outside load-only mode a received ad is shown at once; in load-only mode the
                // caller must call showInterstitialVideoAd later.
                if (!isLoadOnly()) {
                    try {
                        AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
                        if (!adReceived) {
                            AdMixerLog.d("[AdMixer] has no ad");
                        }

                        showInterstitialVideoAd();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "onDisplayedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd displayed");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }
                // The impression log follows the DISPLAYED callback and uses the unit
                // configuration looked up by ad unit id.
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                break;
            case "onClosedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd closed");
                closeInterstitialVideoAd();
                break;
            case "onFailedToReceiveAd":
                // This event needs a non-null intParam, because it is unboxed into an int here.
                int errcode = intParam;
                String content = (String) objParam;
                AdMixerLog.d("[AdMixer] InterstitialVideoAd error : " + content + "(" + errcode + ")");
                // The sender's own code appears only in the log; the failure is passed on with the
                // fixed code shown.
                onAdReceiveAdFailed(-2147483640, content);
                break;
            case "onCompletion":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd completion");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.COMPLETION);
                }
                break;
            case "onSkipped":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd skipped");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.SKIPPED);
                }
                break;

            case "onClickedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd clicked");
                // A click log is sent on every click event, while onAdClicked passes CLICK to the
                // listener only while isProcessFinished is still false.
                sendClickLog();
                onAdClicked();
                break;
        }
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();

        // Stopping the timer keeps message 5 from firing after a success, and clearing closed lets
        // this ad's close be reported.
        stopTimer();
        closed = false;

        // The direct path passes null as the data, unlike onAdReceived(String), which passes the
        // adapter's data.
        if (listener != null)
            listener.onReceivedAd(null, this);
    }

    @Override
    protected void onAdLoadFailed(int code, String msg) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, null, code, msg);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int code, String msg) {

        // With mediation on, the failure goes to the base class's adapter-failure handling under a
        // fixed adapter name, and the retry rules below do not run.
        if (adInfo.getIsUseMediation()) {
            super.onAdReceiveAdFailed("AdMixer", code, msg);
        } else {
            super.onAdReceiveAdFailed(code, msg);
            stopTimer();

            // Retry only if the timer has not fired, the time since slotLoadingTime is within the
            // timeout, and fewer than getMaxRetryCountInSlot retries have run. For example, with
            // max 2 and timeout 10000, a failure at 3000 ms with count 0 raises the count to 1 and
            // schedules a reload in 7000 ms. A failure at 11000 ms falls through to
            // onAdLoadFailed.
            if (adInfo.isRetry()) {

                if (timedOut == false) {
                    long diffTime = System.currentTimeMillis() - slotLoadingTime;
                    long timeout =  adInfo.getInterstitialTimeout();
                    if (timeout <= 0) {
                        timeout = Constants.REQUEST_TIMEOUT;
                    }

                    AdMixerLog.i("InterstitialVideoAd Time diffTime : " + diffTime + " & timeout : " + timeout);
                    if (diffTime > timeout) {
                        AdMixerLog.d("Reload timeout");
                    } else {
                        // -1 means unlimited retries
                        if (adInfo.getMaxRetryCountInSlot() == -1
                                || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) {

                            if (adInfo.getMaxRetryCountInSlot() == -1
                                    || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) {
                                retryCountInSlot++;

                                // retry
                                Handler reloadHandler = handler;
                                reloadHandler.sendMessageDelayed(reloadHandler.obtainMessage(6), 7000L);
                                // Returning skips onAdLoadFailed, so the listener hears of a
                                // failure only after retries are used up or time runs out.
                                return;
                            }
                        }
                    }
                }
            }

            onAdLoadFailed(code, msg);
        }


    }


    protected void onAdClicked() {
        // isProcessFinished is inherited state; once it is set, later clicks no longer reach the
        // listener.
        if (isProcessFinished)
            return;

        isProcessFinished = true;

        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }


    @Override
    public void stopLoad() {

        if (adView != null) {
            AdMixerLog.d("[AdMixer] stop interstitialVideoAd");
            // Command 4 goes to the current ad object before the reference is dropped, so calling
            // stopLoad again sends no further command.
            sendCommand(adView, 4, null, null);
            adView = null;
        }

        // Removing message 6 cancels a scheduled retry, so a stopped view does not reload on its
        // own.
        handler.removeMessages(6);

        stopTimer();

        super.stopLoad();
    }


    public void showInterstitialVideoAd() {
        try {
            AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
            if (!adReceived) {
                AdMixerLog.d("[AdMixer] has no ad");
            } else {
                // The flag is cleared before command 5 is sent, so a second call finds no ad and
                // only logs.
                adReceived = false;
                sendCommand(adView, 5, null, null);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void closeInterstitialVideoAd() {
        if (adInfo != null) {
            AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");

            // stopLoad runs before notifyClosed, so the ad object, pending reload and timer are
            // released before the listener hears CLOSE; with adInfo null nothing happens.
            stopLoad();
            notifyClosed();
        }

    }

    @Override
    protected JSONObject getData() {
        // Returns the result of command 6 cast to JSONObject, which throws ClassCastException for
        // any other non-null type.
        return (JSONObject) sendCommand(adView, 6, null, null);
    }

    @Override
    public void onAdReceived(String data) {
        super.onAdReceived();
        stopTimer();
        if (listener != null) {
            listener.onReceivedAd(data, this);
        }
    }

    @Override
    public void onAdReceiveAdFailed(String adapter, int code, String msg) {
        // Adapter failures follow the same time and count rules as the direct path but skip the
        // isRetry check. When no retry is left, the failure is reported with the adapter name
        // through fireOnAdapterFailed.
        super.onAdReceiveAdFailed(adapter, code, msg);
        stopTimer();
        if (timedOut == false) {
            long diffTime = System.currentTimeMillis() - slotLoadingTime;
            long timeout = adInfo.getInterstitialTimeout();
            if (timeout <= 0) {
                timeout = Constants.REQUEST_TIMEOUT;
            }

            AdMixerLog.i("InterstitialVideoAd Time diffTime : " + diffTime + " & timeout : " + timeout);
            if (diffTime > timeout) {
                AdMixerLog.d("Reload timeout");
            } else {
                if (adInfo.getMaxRetryCountInSlot() == -1
                        || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) {

                    if (adInfo.getMaxRetryCountInSlot() == -1
                            || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) {
                        retryCountInSlot++;

                        // retry
                        Handler reloadHandler = handler;
                        reloadHandler.sendMessageDelayed(reloadHandler.obtainMessage(6), 7000L);
                        return;
                    }
                }
            }
        }

        fireOnAdapterFailed(adapter, code, msg);
    }

    @Override
    public void onInterstitialAdClosed(String adapter) {
        if (adInfo != null) {
            AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");

            // Same order as closeInterstitialVideoAd: loading is stopped first, then the closed
            // flag lets CLOSE through only once.
            stopLoad();

            if (closed) {
                return;
            } else {
                closed = true;
            }

            if (listener != null) {
                listener.onEventAd(this, AdEvent.CLOSE);
            }
        }
    }

    @Override
    public void onNativeAdShown(String adapter) {
    }

    @Override
    public void onInterstitialAdShown(String adapter) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.DISPLAYED);
        }

        // Adapter-shown ads are logged the same way as the direct onDisplayedAd event.
        sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
    }

    @Override
    public void onAdClick(String adapter) {
    }

    @Override
    public void onLeftClicked(String adapter) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.LEFT_CLICK);
        }
    }

    @Override
    public void onRightClicked(String adapter) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.RIGHT_CLICK);
        }
    }

    protected void fireOnAdFailedToReceive(int code, String msg) {

    }

    protected void fireOnAdapterFailed(String adapter, int code, String msg) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, adapter, code, msg);
        }
    }

    @Override
    protected void fireOnAdReceived(String adapter) {
        if (listener != null) {
            listener.onReceivedAd(adapter, this);
        }
    }

    protected void fireOnAdClicked(String adapter) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    @Override
    protected void closeLastAdapter() {
        // Closes the adapter that is still loading and clears loadingAdapter, so a later call does
        // not close it again.
        closeAdapter(loadingAdapter, this);
        loadingAdapter = null;
    }

    @Override
    protected boolean loadAdapter(final AdAdapter adapter, final Context c) {
        // Adapters load through their reward interstitial entry point, with this view as the
        // callback target; the adapter's result is returned unchanged.
        return adapter.loadRewardInterstitialAd(c, this);
    }

    protected void initAdControl() {
    }
}
