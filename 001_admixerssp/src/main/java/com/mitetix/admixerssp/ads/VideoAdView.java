/*
 * Shows a video ad inside a relative layout by creating an AXAdVideo child, configuring it through
 * sendCommand, and turning its string events from responseAXEvent into AdListener callbacks.
 * Failures either stop loading or arm a delayed reload: handler message 3 fires
 * processHandlerMessage, which reports the failure and then starts a new load. The adReceived
 * flag, shared by the event handler and the lifecycle methods, decides whether onResume loads
 * again and whether onPause stops loading or forwards command 7 to the video view. createAdView
 * must run before getData or onPause, because both send commands to adVideoView.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.core.AXAdVideo;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.common.util.AdIdStore;
import com.mitetix.admixerssp.common.util.NetworkUtils;
import com.mitetix.admixerssp.mediation.AdAdapter;

import org.json.JSONObject;

/**
 * Has no adapter mediation: loadAdapter always returns false and the failure and retry logic is
 * handled here.
 */
public class VideoAdView extends BaseAdView {
    /**
     * Set true only by the onReceivedAd event; failure, completion, skip and close events reset it
     * to false.
     */
    private boolean adReceived;

    /**
     * Stays null until createAdView runs; every sendCommand in this class targets it.
     */
    private View adVideoView;

    private AdListener adListener;

    /**
     * The argument is cast without a check, so passing anything that is not an AdListener throws
     * ClassCastException.
     */
    public void setAdViewListener(Object adListener) {
        this.adListener = (AdListener) adListener;
    }

    @Override
    protected JSONObject getData() {
        // Command 6 is answered by the video view, and its result is cast to JSONObject.
        return (JSONObject)sendCommand(adVideoView, 6, null, null);
    };

    @Override
    public void onAdReceived(String id){

    }

    @Override
    public void onAdReceiveAdFailed(String adapterName, int errorCode, String reason) {

    }

    @Override
    public void onInterstitialAdClosed(String id){

    }

    @Override
    public void onInterstitialAdShown(String id){

    }

    @Override
    public void onNativeAdShown(String id){

    }

    @Override
    public void onAdClick(String id){

    }

    @Override
    public void onLeftClicked(String id){

    }

    @Override
    public void onRightClicked(String id){

    }

    public VideoAdView(@NonNull Context context) {
        super(context);
        AdMixerLog.d("VideoAdView created : " + this.getClass().getSimpleName());

        // Read back into the request metadata built in createAdView, where isInterstitial is
        // written as 0.
        adFormat = "video";
        isInterstitial = 0;
    }

    // load Ad
    public void loadAd() {
        startLoad(true);
    }

    @Override
    protected boolean loadAdapter(AdAdapter adapter, Context context) {
        return false;
    }

    protected void fireOnAdFailedToReceive(int errorCode, String reason) {
        super.onAdReceiveAdFailed(errorCode, reason);

        //call internal
        if (!adInfo.isRetry()) {
            // With retries off, loading stops for good; otherwise message 3 is queued for 7
            // seconds later, and processHandlerMessage then reloads.
            stopLoad();
        } else {
            startReloadTimer(DEFAULT_ROLLING_INTERVAL);
        }
        // The listener is told after the reload decision, so it hears about the failure even when
        // a retry is already scheduled.
        onAdLoadFailed(errorCode, reason);
    }

    protected void fireOnAdapterFailed(String id, int errorCode, String reason) {
        //call listener
        if (adListener != null) {
            adListener.onFailedToReceiveAd(this, id, errorCode, reason);
        }
    }

    @Override
    protected void fireOnAdReceived(String id) {
        if (adListener != null) {
            adListener.onReceivedAd(id, this);
        }
    }

    protected void fireOnAdClicked(String id) {
        if (adListener != null) {
            adListener.onEventAd(this, AdEvent.CLICK);
        }
    }

    protected void onAdClicked() {
        if (adListener != null) {
            adListener.onEventAd(this, AdEvent.CLICK);
        }
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();

        if (adListener != null) {
            adListener.onReceivedAd(null, this);
        }
    }

    @Override
    protected void onAdLoadFailed(int errorCode, String reason) {
        //call listener
        if (adListener != null) {
            adListener.onFailedToReceiveAd(this, null, errorCode, reason);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int errorCode, String reason) {
        super.onAdReceiveAdFailed(errorCode, reason);

        //call internal
        if (!adInfo.isRetry()) {
            stopLoad();
        } else {
            startReloadTimer(DEFAULT_ROLLING_INTERVAL);
        }
        onAdLoadFailed(errorCode, reason);
    }

    @Override
    protected void createAdView(String houseAd) {
        AdMixerLog.d("[AdMixer] start videoAd");

        // Each call makes a new AXAdVideo and adds it, replacing the field's earlier reference.
        adVideoView = new AXAdVideo(mContext);

        JSONObject metaData = new JSONObject();
        // An exception from any put leaves the later keys out, and the partial metadata is still
        // sent.
        try {
            metaData.put("media_key", AdMixer.getInstance().getMediaKey());
            metaData.put("adunit_id", adInfo.getAdUnitId());
            metaData.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            metaData.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            metaData.put("isInterstitial", isInterstitial);
            metaData.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            metaData.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
        } catch (Exception e) {
            // ignore!
        }

        // Wraps its content and centres it horizontally; the width and height values reach the
        // video view only through the metadata.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(adVideoView, layoutParams);

        // Command 1 hands this view to the video view, which is how its events come back through
        // responseAXEvent, so it is sent before command 3 starts the request with the context and
        // metadata.
        sendCommand(adVideoView, 1, this, null);
        sendCommand(adVideoView, 3, mContext, metaData);
    }

    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_TYPE_ADVIEW_RELOAD:
                // Only a process that has not finished counts the timeout as a failure; that path
                // can itself schedule another timer through onAdReceiveAdFailed before the reload
                // below.
                if (!isProcessFinished) {
                    AdMixerLog.d("Reload timeout(all tried)");
                    onAdReceiveAdFailed(ErrorCode.TIMEOUT.getCode(), "Reload failed");

                    sendImpressionLog(null);
                }

                // A suspended reload does nothing further, so no load starts until onResume or
                // loadAd.
                if (AdIdStore.isReloadSuspended(getContext())) {
                    // skip reloading
                }
                // Network State is OFF
                else if (!NetworkUtils.isNetworkConnected(getContext())) {
                    // While offline, the check is retried after Constants.MEDIA_TIMEOUT instead of
                    // loading.
                    startReloadTimer(Constants.MEDIA_TIMEOUT);
                }
                else {
                    AdMixerLog.d("Reloading..." + this);
                    // Stopping first ends the current load before a new one starts with the same
                    // load-only setting.
                    stopLoad();
                    startLoad(isLoadOnly());
                }
                break;
            default:
                super.processHandlerMessage(msg);
        }
    }

    /**
     * responses in the ad event of the video view
     * @param obj instance of video view
     * @param eventName event name
     * @param intParam integer parameter
     * @param objParam object parameter
     */
    public void responseAXEvent(Object obj, @NonNull String eventName, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] videoAdView - , Event : " + eventName + ", intParam : " + intParam + ", objParam : " + objParam);

        switch (eventName) {
            case "onFailedToReceiveAd":
                String errorMsg = null;
                int code;

                // Unboxing throws NullPointerException if the event arrives with a null intParam.
                code = intParam;
                errorMsg = (String) objParam;

                adReceived = false;

                AdMixerLog.d("[AdMixer] videoAd error : " + errorMsg + "(" + code + ")");

                // The SDK's own code from the video view is only logged; the listener gets a fixed
                // code together with the video view's message.
                onAdReceiveAdFailed(ErrorCode.NO_ADS.getCode(), errorMsg);
                break;
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received videoAd");

                adReceived = true;
                //inner to Ad
                onAdReceived();
                break;
            case "onDisplayedAd":
                // Sends the impression log for the ad unit, then stops loading, so no reload timer
                // outlives a displayed ad.
                AdMixerLog.d("[AdMixer] videoAd displayed");

                //log
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));

                //stop all
                stopLoad();

                if (adListener != null) {
                    adListener.onEventAd(this, AdEvent.DISPLAYED);
                }
                break;
            case "onCompletion":
                AdMixerLog.d("[AdMixer] videoAd completion");

                // Clearing the flag means the next onResume starts a new load.
                adReceived = false;
                if (adListener != null) {
                    adListener.onEventAd(this, AdEvent.COMPLETION);
                }
                break;
            case "onClickedAd":
                AdMixerLog.d("[AdMixer] videoAd clicked");

                //log
                sendClickLog();
                // The click log is sent before the listener hears of the CLICK.
                onAdClicked();
                break;
            case "onSkipped":
                AdMixerLog.d("[AdMixer] videoAd skipped");

                adReceived = false;
                if (adListener != null) {
                    adListener.onEventAd(this, AdEvent.SKIPPED);
                }
                break;
            case "onClosedAd":
                AdMixerLog.d("[AdMixer] videoAd closed");

                adReceived = false;
                if (adListener != null) {
                    adListener.onEventAd(this, AdEvent.CLOSE);
                }
                break;
        }
    }

    private void startReloadTimer(long delay) {
        // Any pending message 3 is removed first, so only one reload is ever queued; a delay of 0
        // therefore just cancels it.
        stopReloadTimer();

        AdMixerLog.d("Reload Timer Delay : " + delay);
        if (delay == 0) {
            return;
        }

        Message msg = handler.obtainMessage(MSG_TYPE_ADVIEW_RELOAD);
        handler.sendMessageDelayed(msg, delay);
    }

    private void stopReloadTimer() {
        handler.removeMessages(MSG_TYPE_ADVIEW_RELOAD);
    }

    protected void initAdControl() {
        // not implement
    }

    @Override
    protected void closeLastAdapter() {
        // not implement
    }

    public void onResume() {
        AdMixerLog.d("VideoAdView onResume");

        isPaused = false;
        // Example: after onReceivedAd, adReceived is true and resuming keeps the loaded ad; after
        // onCompletion it is false and resuming loads a new one.
        if (!adReceived) {
            startLoad(isLoadOnly());
        }
    }

    public void onPause() {
        AdMixerLog.d("VideoAdView onPause");

        isPaused = true;
        // An ad that is still loading has its load stopped; a received ad stays and the video view
        // gets command 7 instead.
        if (!adReceived) {
            stopLoad();
        } else {
            sendCommand(adVideoView, 7, null, null);
        }
    }

    public void onDestroy() {
        AdMixerLog.d("VideoAdView onDestroy");
        // Only loading stops; the video view stays attached and is not sent a command here.
        stopLoad();
    }
}
