/*
 * Serves house ads as a mediation adapter, showing banners through an AXAdView and interstitials
 * through an InterstitialAdController. Each load method records the format, creates its component,
 * registers this adapter as that component's listener and then sends a load command carrying the
 * JSON from buildRequestParams. Results come back through responseAXEvent or handleSingleEvent,
 * which turn them into the fire* callbacks inherited from BaseAdAdapter. closeAdapter detaches,
 * stops and nulls whichever components exist, after which show() returns false until another
 * interstitial load.
 */
package com.mitetix.admixerssp.mediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.core.AXAdEventListener;
import com.mitetix.admixerssp.common.core.AXAdView;
import com.mitetix.admixerssp.common.core.InterstitialAdController;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.support.AdUnit;
import com.mitetix.admixerssp.support.EventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * HouseAdAdapter: A {@code BaseAdAdapter} implementation for displaying house ads.
 */
public class HouseAdAdapter extends BaseAdAdapter implements AXAdEventListener, EventListener {

    /**
     * Banner view created by loadAd and returned by getView; null before the first banner load and
     * after closeAdapter.
     */
    public AXAdView adView;

    /**
     * Created by loadInterstitialAd; show() displays only while this is non-null, and
     * responseAXEvent compares event senders against it by identity.
     */
    public InterstitialAdController adController;

    /**
     * Held weakly so the adapter does not keep the Activity alive; stays null when initAdapter
     * receives a Context that is not an Activity.
     */
    public WeakReference<Activity> activityRef;

    @Override
    public final String getAdapterName() {
        return "HouseAd";
    }

    @Override
    public final String getAdapterVersion() {
        return "2.2.0";
    }

    @Override
    public final void initAdapter(Context context, ArrayList<AdNetworkInfo> adConfig, AdInfo adInfo) {
        super.initAdapter(context, adConfig, adInfo);
        if (context instanceof Activity) {
            this.activityRef = new WeakReference<>((Activity) context);
        }
        AdMixerLog.d("HouseAdAdapter", "[STEP-TRACE: Adapter] initAdapter for unit: " + (adInfo != null ? adInfo.getAdUnitId() : "null"));
    }

    @Override
    public final View getView() {
        return this.adView;
    }

    @Override
    public final boolean loadAd(Context context, RelativeLayout relativeLayout) {
        AdMixerLog.d("HouseAdAdapter", "[ACTION] loadAd (Banner)");
        this.adformat = Constants.ADFORMAT_BANNER;
        this.isInterstitial = 0;

        adView = new AXAdView(context);
        // Parent bounds are read at call time, so a layout not yet measured reports width and
        // height 0 and gives an empty rect; relativeLayout must not be null.
        adView.setParentRect(new Rect(0, 0, relativeLayout.getWidth(), relativeLayout.getHeight()));
        // The listener is registered before the load command so the load's outcome can be routed
        // to responseAXEvent.
        adView.sendCommand(AdMixerAdapter.CMD_SET_LISTENER, this, null);

        JSONObject requestJson = buildRequestParams();
        adView.sendCommand(AdMixerAdapter.CMD_SET_LOAD_AD, requestJson, null);
        // true only means the request was issued; success or failure arrives later as an event.
        return true;
    }

    @Override
    public final boolean loadInterstitialAd(Context context, RelativeLayout relativeLayout) {
        AdMixerLog.d("HouseAdAdapter", "[ACTION] loadInterstitialAd");
        this.adformat = Constants.ADFORMAT_INTERSTITIAL;
        this.isInterstitial = 1;

        // relativeLayout is not used for interstitials; the controller is given the context
        // together with the request JSON in the load command.
        adController = new InterstitialAdController();
        adController.sendCommand(AdMixerAdapter.CMD_SET_LISTENER, this, null);

        JSONObject requestJson = buildRequestParams();
        adController.sendCommand(AdMixerAdapter.CMD_SET_LOAD_AD, context, requestJson);
        return true;
    }

    @Override
    public final boolean loadRewardInterstitialAd(Context context, RelativeLayout relativeLayout) {
        // Reward interstitial is not supported.
        fireOnAdReceiveAdFailed(ErrorCode.NO_ADAPTER.getCode(), "HouseAd does not support reward interstitial ads.");
        return false;
    }

    @Override
    public final void closeAdapter() {
        // Each component has its listener cleared before the stop command, then its field is
        // nulled so getView() returns null and show() returns false afterwards.
        if (adView != null) {
            adView.sendCommand(AdMixerAdapter.CMD_SET_LISTENER, null, null);
            adView.sendCommand(AdMixerAdapter.CMD_STOP, null, null);
            this.adView = null;
        }
        if (adController != null) {
            adController.sendCommand(AdMixerAdapter.CMD_SET_LISTENER, null, null);
            adController.sendCommand(AdMixerAdapter.CMD_STOP, null, null);
            this.adController = null;
        }
        if (activityRef != null) {
            activityRef.clear();
            this.activityRef = null;
        }
        super.closeAdapter();
    }

    @Override
    public final boolean show(Activity activity) {
        // The superclass show runs even when there is no interstitial; an adapter that only loaded
        // a banner returns false here.
        super.show(activity);
        if (adController != null) {
            adController.sendCommand(AdMixerAdapter.CMD_DISPLAY_AD, activity, null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void responseAXEvent(final Object sender, final String eventType, final Integer errorCode, final Object eventObject) {
        // eventType must not be null, because a switch on a null String throws
        // NullPointerException; unrecognised event names reach default and are ignored.
        switch (eventType) {
            case "onReceivedAd":
                fireOnAdReceived();
                break;
            case "onFailedToReceiveAd":
                // A missing error code falls back to ADAPTER_ERROR; the event object becomes the
                // message through String.valueOf, so a null object gives the text "null".
                int code = (errorCode != null) ? errorCode : ErrorCode.ADAPTER_ERROR.getCode();
                fireOnAdReceiveAdFailed(code, String.valueOf(eventObject));
                break;
            case "onClickedAd":
                fireOnAdClick();
                break;
            case "onDisplayedAd":
                // An interstitial display fires the shown callback, while a banner display makes
                // the sending view visible; in both cases the load-complete callback follows.
                if (sender == adController) {
                    fireOnInterstitialAdShown();
                } else if (sender instanceof View){
                    ((View) sender).setVisibility(View.VISIBLE);
                }
                fireOnAdLoadComplete();
                break;
            case "onClosedAd":
                fireOnInterstitialAdClosed();
                break;
            default:
                break;
        }
    }

    @Override
    public final void handleSingleEvent(int interfaceNumber, int errorType, int errorCode, Object eventObject) {
        // Only interface numbers 1, 1005 and 1003 are handled and any other value is ignored; for
        // 1, errorType 0 counts as received and any other errorType is passed on as the failure
        // code.
        switch (interfaceNumber) {
            case 1:
                if (errorType == 0) {
                    fireOnAdReceived();
                } else {
                    fireOnAdReceiveAdFailed(errorType, String.valueOf(eventObject));
                }
                break;
            case 1005:
                fireOnAdClick();
                break;
            case 1003:
                fireOnInterstitialAdClosed();
                break;
        }
    }

    @Override
    public final boolean loadNativeAd(Context context, RelativeLayout relativeLayout) {
        return false;
    }

    @Override
    public final boolean loadVideoAd(Context context, RelativeLayout relativeLayout) {
        return false;
    }

    @Override
    public final boolean isSupportInterstitialClose() {
        return true;
    }

    @Override
    public final boolean canPopupAd() {
        return true;
    }

    /**
     * Builds the request sent with each load command; an exception while building is logged and
     * the object is returned with the keys added so far, so a null adInfo leaves only media_key.
     */
    public final JSONObject buildRequestParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("media_key", AdMixer.getInstance().getMediaKey());
            params.put("adunit_id", this.adInfo.getAdUnitId());
            // Marks the request as a house ad, so the banner asks hadsUrl.
            params.put("houseAd", 1);
            params.put("width", this.adInfo.getWidth());
            params.put("height", this.adInfo.getHeight());
            params.put("close_button_bound", this.adInfo.getBound());
            // The enum's ordinal is sent, so reordering the interstitial ad type constants changes
            // the number in the request.
            params.put("interstitial_ad_type", this.adInfo.getInterstitialAdType().ordinal());
            // Defaults to false when the ad info has no popup option.
            params.put("disable_backKey", this.adInfo.getPopupAdOption() != null
                    && this.adInfo.getPopupAdOption().isDisableBackKey);

            // Add the ad unit's own settings when the unit is known.
            AdUnit adUnit = AdMixer.getInstance().getAdUnit(this.adInfo.getAdUnitId());
            // When getAdUnit finds no unit for this id, adserial and close_btn_delay are left out
            // of the request.
            if (adUnit != null) {
                params.put("adserial", adUnit.serial);
                params.put("close_btn_delay", adUnit.closeButtonDelayMs);
            }
        } catch (Exception e) {
            AdMixerLog.w("HouseAdAdapter: Failed to build ad info: " + e.getMessage());
        }
        return params;
    }
}
