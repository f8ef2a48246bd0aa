package com.mitetix.admixerssp.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.mediation.AdAdapter;
import com.mitetix.admixerssp.support.BaseAdView;
import com.mitetix.admixerssp.support.CommonUtils;
import com.mitetix.admixerssp.support.EventListener;

/**
 * A layout-based ad container for standard video ads that follow the Mediation Waterfall.
 * <p>
 * This class manages the playback lifecycle of a video ad within an existing view hierarchy.
 * {@code AMMVideoView} uses the {@link #onAttachedToWindow()} event to start showing
 * a loaded video ad.
 * </p>
 */
public class AMMVideoView extends BaseAdView implements EventListener {
    /**
     * Null after destroy(); every dispatch checks it first.
     */
    public AdListener adListener;

    /**
     * Set only after an adapter's show() returns true, and reset for each new ad. This keeps the
     * attach path and the receive path from showing the same ad twice.
     */
    public boolean adShowing = false;

    /**
     * Constructs a new {@code AMMVideoView} instance.
     *
     * @param context The context used to initialize the video container.
     */
    public AMMVideoView(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new {@code AMMVideoView} instance from an XML layout.
     *
     * @param context The context used to initialize the view.
     * @param attrs The attributes of the XML tag.
     */
    public AMMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Format flags for the base view: a video format that is not interstitial.
        adFormat = "video";
        isInterstitial = 0;
    }

    @Override
    public boolean loadAdapter(@NonNull AdAdapter adAdapter, @NonNull Context context) {
        // The adapter renders into the parent view returned by getAdParentView().
        return adAdapter.loadVideoAd(context, getAdParentView());
    }

    @Override
    public void fireOnAdapterFailed(@NonNull String adapterName, int errCode, @Nullable String errMsg) {
        if (adListener != null) {
            // Adapter names with no AdNetworkType go to the String overload, so the listener still
            // gets the raw name.
            AdNetworkType adNetworkType = AdNetworkType.fromAdapterName(adapterName);
            if (adNetworkType == AdNetworkType.UNKNOWN) {
                adListener.onFailedToReceiveAd(this, adapterName, errCode, errMsg);
            } else {
                adListener.onFailedToReceiveAd(this, adNetworkType, errCode, errMsg);
            }
        }
    }

    @Override
    public void fireOnAdReceived(@NonNull String adapterName) {
        // A new ad arrived, so the showing state of the previous one no longer applies.
        adShowing = false;
        if (adListener != null) {
            AdNetworkType adNetworkType = AdNetworkType.fromAdapterName(adapterName);
            if (adNetworkType == AdNetworkType.UNKNOWN) {
                adListener.onReceivedAd(adapterName, this);
            } else {
                adListener.onReceivedAd(adNetworkType, this);
            }
        }
        // Shows at once if the view is already on screen; otherwise onAttachedToWindow() does it
        // later.
        if (isAttachedToWindow()) {
            showAd();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching before any ad arrives does nothing, because showAd() returns when there is no
        // adapter.
        showAd();
    }

    /**
     * Destroys the current adapter instance and cleans up resources.
     * Also clears the reference to the current adapter once closed.
     */
    @Override
    public void closeLastAdapter() {
        // Cleared so showAd() cannot reuse an adapter that has been closed.
        closeAdapter(currentAdapter, this);
        currentAdapter = null;
    }

    @Override
    public void processHandlerMessage(Message msg) {
        // 102: adapter load timeout
        if (msg.what == MSG_TYPE_LOAD_TIMEOUT) {
            AdMixerLog.w("AMMVideoView", "Adapter load timeout (10s) — Skipping to next adapter.");
            // Move on to the next adapter in the waterfall
            if (mediationController != null) {
                mediationController.scheduleNext();
            }
        }
    }

    /**
     * Sets the listener for video ad lifecycle events.
     *
     * @param adViewListener The {@link AdListener} to receive events.
     */
    @Override
    public void setAdViewListener(@Nullable Object adViewListener) {
        // A non-null object that is not an AdListener throws ClassCastException here; null clears
        // the listener.
        this.adListener = (AdListener) adViewListener;
    }

    /**
     * Initiates the loading of the video ad from the mediation waterfall.
     * <p>
     * Once a video ad is successfully received, it will be displayed immediately if
     * the view is attached to the window (either via this call or a subsequent
     * {@link #onAttachedToWindow()} event).
     * </p>
     */
    public void loadAd() {
        startLoad();
    }

    /**
     * Displays the video from the winning mediation adapter.
     * <p>
     * Finds the nearest {@link Activity} from the view's context to provide to the adapter.
     * </p>
     */
    @Override
    @Deprecated
    public void showAd() {
        if (adShowing) return;
        if (currentAdapter == null) {
            return;
        } else {
            Activity activity = CommonUtils.findActivity(getContext());
            if (activity != null) {
                // adShowing stays false if the adapter declines, so a later attach or receive can
                // try again.
                if (currentAdapter.show(activity)) {
                    // Notify the mediation controller that the impression is being handled
                    notifyShowing();
                    adShowing = true;
                }
            } else {
                AdMixerLog.w("AMMVideoView", "showAd ignored: Could not find valid Activity context.");
                // If we cannot display, notify failure so the parent app knows
                fireOnAdapterFailed("AdMixer", ErrorCode.ADAPTER_ERROR.getCode(), "Activity context unavailable");
            }
        }
    }

    @Override
    public void responseAXEvent(@Nullable Object obj, @NonNull String event, @Nullable Integer code, @Nullable Object message) {
    }

    @Override
    public void handleSingleEvent(int eventType, int eventValue, int responseTime, Object errMsg) {
        // Event type 1 carries the ad receive result; event value 0 means success
        switch (eventType) {
            case 1: {
                if (eventValue == 0) {
                    // 광고 수신 성공 시 생성된 view 사이즈 조정
                    if (adInfo != null) {
                        // Sizes in adInfo are in dp. A non-positive height falls back to 200dp and
                        // a non-positive width fills the parent, so width 0 and height 0 give
                        // MATCH_PARENT by 200dp converted to pixels.
                        int width = DisplayUtil.PixelFromDP(getContext(), adInfo.getWidth());
                        int height = DisplayUtil.PixelFromDP(getContext(), adInfo.getHeight());

                        if (height <= 0) {
                            height = DisplayUtil.PixelFromDP(getContext(), 200.0F);
                        }

                        ViewGroup.LayoutParams params = this.getLayoutParams();

                        if (params == null) {
                            if (width <= 0)
                                width = RelativeLayout.LayoutParams.MATCH_PARENT;

                            // A RelativeLayout.LayoutParams is created only when the view has no
                            // params yet. Existing params keep their type and only get the new
                            // size.
                            params = new RelativeLayout.LayoutParams(width, height);
                        } else {
                            if (width <= 0)
                                width = RelativeLayout.LayoutParams.MATCH_PARENT;

                            params.width = width;
                            params.height = height;
                        }

                        setLayoutParams(params);
                    }

                    // A successful receive from this path is reported under the adapter name
                    // "AdMixer".
                    onAdReceived("AdMixer");
                } else {
                    // errMsg must be a String or null; any other type throws ClassCastException.
                    onAdReceiveAdFailed("AdMixer", eventValue, (String) errMsg);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Triggered when the user clicks on the video ad.
     */
    @Override
    public void onAdClicked() {
        // CLICK reaches the listener only from here; onAdClick(String) runs the base handling
        // alone.
        onEventAd(AMMVideoView.this, AdEvent.CLICK);
    }

    @Override
    public void stop() {
        destroy();
    }

    /**
     * Clears the listener and destroys the ad view and its associated mediation adapters.
     */
    @Override
    @Deprecated
    public void destroy() {
        // Unregister listener to prevent callbacks after destruction
        adListener = null;
        // The teardown runs after the listener is gone, so events it raises reach no one.
        super.destroy();
    }

    @Override
    public void onEventAd(Object obj, AdEvent type) {
        if(adListener != null) {
            // No reward info is passed here, so EARNEDREWARD would reach the no-argument
            // onAdRewarded().
            AdListener.dispatchEvent(adListener, type, null);
        }
    }

    @Override
    public void onInterstitialAdClosed(String adNetworkName) {
        onEventAd(this, AdEvent.CLOSE);
    }

    @Override
    public void onInterstitialAdShown(String adNetworkName) {
        super.onInterstitialAdShown(adNetworkName);
        // The base handling runs before the listener sees DISPLAYED.
        onEventAd(AMMVideoView.this, AdEvent.DISPLAYED);
    }

    @Override
    public void onNativeAdShown(String adNetworkName) {

    }

    @Override
    public void onAdClick(String adNetworkName) {
        super.onAdClick(adNetworkName);
    }

    @Override
    public void onRewardComplete(String adNetworkName) {
        super.onRewardComplete(adNetworkName);
        // COMPLETE is sent after the base handling of the reward.
        onEventAd(this, AdEvent.COMPLETE);
    }

    @Override
    public void onVideoSkipped(String adNetworkName) {
        onEventAd(this, AdEvent.SKIPPED);
    }
}
