/*
 * Shows a native ad by adding an AXAdNativeView child to this layout and driving it with numbered
 * sendCommand calls. Its string events arrive in responseAXEvent, and mediation adapter callbacks
 * arrive in the onAd… overrides; both are passed to a single AdListener. loadNativeAd goes through
 * startLoad: preStartLoad rejects a missing or incomplete view binder, and createAdView builds the
 * child, arms the reload timer and sends it the ad-unit parameters. The reload timer is handler
 * message 3, re-armed after a display and cancelled by stopLoad. hasAd is shared by the event
 * handlers and onResume/onPause; it is true while a received ad has not yet been displayed.
 */
package com.mitetix.admixerssp.ads;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.core.AXAdNativeView;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.common.util.AdIdStore;
import com.mitetix.admixerssp.common.util.NetworkUtils;
import com.mitetix.admixerssp.mediation.AdAdapter;

import org.json.JSONObject;

public class NativeAdView extends BaseAdView {
    private View nativeAdView;

    private AdListener listener;
    private NativeAdViewBinder viewBinder;

    /**
     * Override for the reload interval, in seconds. Any value of 0 or less makes
     * getRollingInterval fall back to the cached ad-unit interval, or to the default when adInfo
     * is null.
     */
    private long rollingIntervalSeconds = 0;
    /**
     * Set true when an ad is received, and false on failure or once the ad is displayed; onResume
     * and onPause only start or stop loading while it is false.
     */
    public boolean hasAd;

    public NativeAdView(Context context) {
        super(context);
        AdMixerLog.d("NativeAdView created : " + this.getClass().getSimpleName());

        this.adFormat = "native";
        this.isInterstitial = 0;
    }

    /**
     * Returns the delay that startReloadTimer hands to sendMessageDelayed as milliseconds. Only
     * the override is scaled, for example 30 becomes 30000; cached and default values are returned
     * as they are.
     */
    private long getRollingInterval() {
        long adInterval = rollingIntervalSeconds;
        if (adInterval > 0) { // overridden value
            adInterval *= 1000; // second to millisecond
        } else if (adInfo != null) { // cached value
            adInterval = AdMixer.getInstance().getReloadAdInterval(adInfo.getAdUnitId());
        } else { // default value
            adInterval = Constants.MEDIA_TIMEOUT;
        }

        return adInterval;
    }

    /**
     * Cancels any pending reload first, so at most one message 3 is queued at a time. An interval
     * of 0 leaves the timer off.
     */
    private void startReloadTimer(long reloadInterval) {
        stopReloadTimer();

        AdMixerLog.d("Reload Timer Delay : " + reloadInterval);

        if (reloadInterval == 0) {
            return;
        }

        // message 3 triggers a reload
        Message msg = handler.obtainMessage(MSG_TYPE_ADVIEW_RELOAD);
        handler.sendMessageDelayed(msg, reloadInterval);
    }

    private void stopReloadTimer() {
        handler.removeMessages(MSG_TYPE_ADVIEW_RELOAD); // reload timer
    }

    @Override
    protected boolean loadAdapter(AdAdapter adapter, Context context) {
        return adapter.loadNativeAd(context, this);
    }

    protected void fireOnAdFailedToReceive(int errorCode, String errorMessage) {
    }

    protected void fireOnAdapterFailed(String tag, int code, String msg) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, tag, code, msg);
        }
    }

    @Override
    protected void fireOnAdReceived(String tag) {
        if (listener != null) {
            listener.onReceivedAd(tag, this);
        }
    }

    protected void fireOnAdClicked(String tag) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    protected void initAdControl() {
    }

    @Override
    protected void closeLastAdapter() {
        // An adapter that is still loading is not closed even when it is also the current one;
        // currentAdapter is cleared either way.
        if (loadingAdapter != currentAdapter) {
            closeAdapter(currentAdapter, this);
        }
        currentAdapter = null;
    }


    public void setViewBinder(NativeAdViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public void setAdViewListener(Object listener) {
        // Anything that is not an AdListener makes this cast throw ClassCastException; null is
        // accepted and silences all callbacks.
        this.listener = (AdListener) listener;
    }

    public void loadNativeAd() {
        startLoad(true);
    }

    @Override
    protected boolean preStartLoad() {
        // Returning false aborts the load. Each rejection is reported to the listener through
        // onAdLoadFailed with code -2147483647 and no adapter tag.
        if (viewBinder == null) {
            AdMixerLog.e("NativeAdViewBinder not set.");
            onAdLoadFailed(ErrorCode.INIT_FAILED.getCode(), "NativeAdViewBinder not set.");
            return false;
        }

        if (viewBinder.getLayoutId() == 0) {
            AdMixerLog.e("NativeAdViewBinder layout id not set.");
            onAdLoadFailed(ErrorCode.INIT_FAILED.getCode(), "NativeAdViewBinder layout id not set.");
            return false;
        }

        // At least one of title, icon image or main view must have a nonzero id; for example, a
        // binder with only a title id passes.
        if ((viewBinder.getTitleId() == 0) &&
                (viewBinder.getIconImageId() == 0) &&
                (viewBinder.getMainViewId() == 0)) {
            AdMixerLog.e("NativeAdViewBinder (title or iconImage or mainView) is not set. (title or iconImage or mainView) is required");
            onAdLoadFailed(ErrorCode.INIT_FAILED.getCode(), "NativeAdViewBinder (title or iconImage or mainView) is not set. (title or iconImage or mainView) is required");
            return false;
        }

        return true;
    }

    @Override
    protected void createAdView(String houseAd) {
        AdMixerLog.d("[AdMixer] start nativeAd");
        // The timer starts before the child view exists, so a request that never answers is still
        // ended when message 3 fires with isProcessFinished false.
        startReloadTimer(getRollingInterval());
        nativeAdView = new AXAdNativeView(mContext);

        JSONObject params = new JSONObject();

        // Any exception here is swallowed, including one from adInfo, so the child may be
        // initialised with only some of the keys.
        try {
            params.put("media_key", AdMixer.getInstance().getMediaKey());
            params.put("adunit_id", adInfo.getAdUnitId());
            params.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            params.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            params.put("nativeViewBinder", viewBinder);

        } catch (Exception ex) {
        }

        RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        addView(nativeAdView, bp);
        // command 1: set listener, command 3: initiate
        sendCommand(nativeAdView, 1, this, null);
        sendCommand(nativeAdView, 3, mContext, params);
    }

    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {
            // When the timer fires before the cycle finished, it counts as a failed reload and an
            // impression log is sent with a null ad unit. A new load follows unless AdIdStore says
            // to skip. When offline, the timer is simply re-armed for MEDIA_TIMEOUT; otherwise the
            // old load is stopped and a new one starts with the same load-only flag.
            case MSG_TYPE_ADVIEW_RELOAD:
                if (!isProcessFinished) {
                    AdMixerLog.d("Reload timeout(all tried)");
                    onAdReceiveAdFailed(ErrorCode.TIMEOUT.getCode(), "Reload failed");
                    sendImpressionLog(null);
                }

                // Returning here leaves no timer armed, so reloading stays off until onResume or
                // loadNativeAd starts a load again.
                if (AdIdStore.shouldSkipReload(getContext())) {
                    return;
                }

                if (!NetworkUtils.isNetworkConnected(getContext())) { // connection error
                    startReloadTimer(Constants.MEDIA_TIMEOUT);
                } else {
                    AdMixerLog.d("Reloading..." + this);
                    stopLoad();

                    startLoad(isLoadOnly());
                }
                break;
            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    public void responseAXEvent(Object publisher, @NonNull String type, Integer code, Object object) {
        AdMixerLog.d("[AdMixer] nativeAdView - , Event : " + type + ", intParam : " + code + ", objParam : " + object);
        switch (type) {
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received nativeAd");
                hasAd = true;
                onAdReceived();
                break;
            case "onFailedToReceiveAd":
                // code must be non-null for the unboxing. errorCode is only logged; the failure is
                // passed on with the fixed code -2147483640 and the view's message.
                int errorCode = code.intValue();
                String errorMsg = (String) object;

                AdMixerLog.d("[AdMixer] nativeAd error : " + errorMsg + "(" + errorCode + ")");
                hasAd = false;
                onAdReceiveAdFailed(ErrorCode.NO_ADS.getCode(), errorMsg);
                break;
            case "onDisplayedAd":
                AdMixerLog.d("[AdMixer] nativeAd displayed");
                hasAd = false;

                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));

                // For this event the object must be a Boolean; a null would throw on unboxing.
                boolean isRefresh = (boolean) object;
                // After a first display, the timer is re-armed for the next rolling interval when
                // mediation or retry is on. A non-mediation, non-retry ad instead stops loading,
                // and stopLoad then keeps its view attached. A refresh display only cancels the
                // timer.
                if (!isRefresh) { // not refreshed
                    if (adInfo.getIsUseMediation()) {
                        stopReloadTimer();
                        startReloadTimer(getRollingInterval());
                    } else {
                        // reload only in case of retry
                        if (!adInfo.isRetry()) {
                            stopLoad();
                        } else {
                            stopReloadTimer();
                            startReloadTimer(getRollingInterval());
                        }
                    }
                } else {
                    stopReloadTimer();
                }

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }
                break;
            case "onClickedAd":
                AdMixerLog.d("[AdMixer] nativeAd clicked");

                sendClickLog();
                onAdClicked();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();

        // With mediation, the listener gets AdMixer's adapter names string, or null when that
        // string is empty.
        if (adInfo.getIsUseMediation()) {
            String adapterName = AdMixer.getInstance().getAdaptorNames();
            if (listener != null) {
                if (!TextUtils.isEmpty(adapterName)) {
                    listener.onReceivedAd(adapterName, this);
                } else {
                    listener.onReceivedAd(null, this);
                }
            }
        } else {
            if (listener != null) {
                listener.onReceivedAd(null, this);
            }
        }
    }

    @Override
    protected void onAdLoadFailed(int code, String msg) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, null, code, msg);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int code, String msg) {
        // With mediation, the child view is removed and the failure goes to the adapter-level
        // handler tagged "AdMixer". Otherwise a retry-enabled unit tries again after 7000 ms (7
        // s), other units stop loading, and the listener is told through onAdLoadFailed in both
        // cases.
        if (adInfo.getIsUseMediation()) {
            if (nativeAdView != null) {
                removeView(nativeAdView);
            }
            onAdReceiveAdFailed("AdMixer", code, msg);
        } else {
            super.onAdReceiveAdFailed(code, msg);

            if (!adInfo.isRetry()) {
                stopLoad();
            } else {
                startReloadTimer(DEFAULT_ROLLING_INTERVAL);
            }

            onAdLoadFailed(code, msg);
        }
    }

    protected void onAdClicked() {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    @Override
    protected void stopLoad() {
        // Message 4 re-enters stopLoad on the main thread; nothing below runs on the calling
        // thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // run stopLoad again on the main thread
            handler.sendMessage(handler.obtainMessage(MSG_TYPE_DELAYED_STOP));
        } else {
            handler.removeMessages(MSG_TYPE_DELAYED_LOAD, this);

            if (nativeAdView != null) {
                // The child view is removed, sent command 4 and dropped only for mediation or
                // retry units; for other units it stays attached and referenced.
                if (adInfo.getIsUseMediation()) {
                    removeView(nativeAdView);
                    AdMixerLog.d("[AdMixer] stop nativeAd");
                    sendCommand(nativeAdView, 4, null, null);
                    nativeAdView = null;
                } else {
                    if (adInfo.isRetry()) {
                        removeView(nativeAdView);
                        AdMixerLog.d("[AdMixer] stop nativeAd");
                        sendCommand(nativeAdView, 4, null, null);
                        nativeAdView = null;
                    }
                }
            }
            // The reload timer is cancelled in every main-thread branch, whether or not a child
            // view existed.
            stopReloadTimer();

            super.stopLoad();
        }
    }

    /**
     * Restarts loading only while no received ad is waiting, so an undisplayed ad survives a pause
     * and resume.
     */
    public void onResume() {
        AdMixerLog.d("NativeAdView onResume");
        isPaused = false;
        if (!hasAd) {
            startLoad(isLoadOnly());
        }
    }

    /**
     * Stops loading only while no ad is waiting; a received ad keeps its view and state across the
     * pause.
     */
    public void onPause() {
        AdMixerLog.d("NativeAdView onPause");

        isPaused = true;

        if (!hasAd) {
            stopLoad();
        }
    }

    public void onDestroy() {
        AdMixerLog.d("NativeAdView onDestroy");
        stopLoad();
    }

    @Override
    protected JSONObject getData() {
        // command 6: current ad data
        return (JSONObject) sendCommand(nativeAdView, 6, null, null);
    }

    /**
     * Mediation adapter path; unlike onAdReceived() it skips the superclass handling and only
     * marks the ad and notifies the listener.
     */
    @Override
    public void onAdReceived(String adapterName) {
        hasAd = true;
        if (listener != null) {
            listener.onReceivedAd(adapterName, this);
        }
    }

    @Override
    public void onAdReceiveAdFailed(String adapterName, int code, String msg) {
        super.onAdReceiveAdFailed(adapterName, code, msg);
    }

    @Override
    public void onInterstitialAdClosed(String adapterName) {

    }

    @Override
    public void onInterstitialAdShown(String adapterName) {

    }

    /**
     * Notifies the listener before logging the impression. With mediation it re-arms the timer,
     * and marks the cycle finished only when the interval is above 0, so that the next message 3
     * does not count as a failed reload. With an interval of 0 there is no timer and the flag is
     * left unchanged.
     */
    @Override
    public void onNativeAdShown(String adapterName) {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.DISPLAYED);
        }

        sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));

        if (adInfo.getIsUseMediation()) {
            stopReloadTimer();
            long reloadInterval = getRollingInterval();
            startReloadTimer(reloadInterval);

            boolean isImpressionSent = reloadInterval > 0;
            if (isImpressionSent) {
                isProcessFinished = true;
            }
        }
    }

    /**
     * Unlike the "onClickedAd" event, the listener is notified before the click log is sent.
     */
    @Override
    public void onAdClick(String adapterName) {
        onAdClicked();
        sendClickLog();
    }

    @Override
    public void onLeftClicked(String adapterName) {

    }

    @Override
    public void onRightClicked(String adapterName) {

    }
}
