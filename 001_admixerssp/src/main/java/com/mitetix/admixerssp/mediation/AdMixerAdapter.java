/*
 * Adapts the AdMixer network's own banner and interstitial views to the mediation contract. The
 * views are created directly but driven only through a reflective sendCommand(int, Object, Object)
 * call. The sequence is: set the parent rectangle, register this object as listener, then load
 * with a JSON request built from the AdMixer singleton and the AdInfo given to initAdapter. The
 * network reports back through responseAXEvent with a string event code, which becomes the
 * one-shot result callbacks inherited from BaseAdAdapter.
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
import com.mitetix.admixerssp.common.command.AdvertisingIdCommand;
import com.mitetix.admixerssp.common.core.AXAdEventListener;
import com.mitetix.admixerssp.common.core.AXAdNativeView;
import com.mitetix.admixerssp.common.core.AXAdVideo;
import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.common.core.AXAdView;
import com.mitetix.admixerssp.common.core.InterstitialAdController;
import com.mitetix.admixerssp.common.core.InterstitialVideoAdController;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.support.AdUnit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMixerAdapter extends BaseAdAdapter implements AXAdEventListener {

    /**
     * Command ids passed as the first sendCommand argument; the receiving view interprets them, so
     * the numbers must match what it expects.
     */
    static final int CMD_SET_LISTENER = 1;
    static final int CMD_SET_PARENT_RECT = 2;
    static final int CMD_SET_LOAD_AD = 3;
    static final int CMD_STOP = 4;
    static final int CMD_DISPLAY_AD = 5;
    static final int CMD_GET_AD_DATA = 6;

    /**
     * Event code strings compared with equals in responseAXEvent; a code that matches
     * none of the handled ones is only logged.
     */
    static final String EVT_AD_RECEIVED = "onReceivedAd";
    static final String EVT_AD_RECEIVE_FAILED = "onFailedToReceiveAd";
    static final String EVT_AD_CLOSED = "onClosedAd";
    static final String EVT_AD_DISPLAYED = "onDisplayedAd";
    static final String EVT_AD_CLICKED = "onClickedAd";
    static final String EVT_AD_LEFT_BUTTON_CLICKED = "onLeftButtonClicked";
    static final String EVT_AD_RIGHT_BUTTON_CLICKED = "onRightButtonClicked";

    Context baseActivity;
    RelativeLayout parentAdView;

    /**
     * The banner view; while it is non-null it takes every sendCommand, so the interstitial
     * receives commands only when this is null.
     */
    View adView;
    Object interstitial;
    /**
     * The video interstitial or reward video; it reports to handleAdmixerInterstitialEvent.
     * rewarded is true when the unit is a reward unit, whose completed video earns the reward.
     */
    InterstitialVideoAdController videoAd;
    boolean rewarded;

    boolean hasAd = false;

    AdvertisingIdCommand adIdCommand;

    @Override
    public String getAdapterName() {
        return "AdMixer";
    }

    @Override
    public void initAdapter(Context context, ArrayList<AdNetworkInfo> adConfig, AdInfo adInfo) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start initAdapter");

        super.initAdapter(context, adConfig, adInfo);

        // Hides and drops a banner left from an earlier use so a re-initialized adapter does not
        // keep stale content; the base call runs first, so a null or empty config has already
        // fired the failure callback.
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView = null;
        }
    }

    // Forwards a command to the banner view, or else to the interstitial, by reflection
    Object sendCommand (int command, Object object1, Object object2) {
        Method method;
        Object result = null;

        if (adView != null) {
            try {
                // Looks up a public three-argument sendCommand on the runtime class; any lookup or
                // invocation error, including one thrown inside the target, is printed and the
                // method returns null.
                method = adView.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
                result = method.invoke(adView, command, object1, object2);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (interstitial != null) {
            try {
                method = interstitial.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
                result = method.invoke(interstitial, command, object1, object2);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return result;
    }


    @Override
    public View getView () {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start getView");

        return adView;
    }

    @Override
    public boolean loadAd(Context context, RelativeLayout parentAdView) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start banner");

        this.baseActivity = context;
        this.parentAdView = parentAdView;
        return createAdView();
    }

    @Override
    public void closeAdapter () {
        AdMixerLog.d("AdMixerAdapter","[Admixer] close Adapter");

        super.closeAdapter();

        if (adView != null) {
            AdMixerLog.e("[Admixer] close banner");

            // Stop is sent while adView is still set, since sendCommand routes by that field;
            // clearing it first would send the command to the interstitial or nowhere.
            sendCommand(CMD_STOP, null, null);

            adView.setVisibility(View.GONE);
            adView = null;
        }

        if (interstitial != null) {
            // Finishes a shown interstitial's activity and releases its loader.
            sendCommand(CMD_STOP, null, null);
            interstitial = null;
        }

        if (videoAd != null) {
            // Command 4 releases the loader and drops the listener, so a video still playing
            // reports nothing more.
            videoAd.handleCommand(CMD_STOP, null, null);
            videoAd = null;
        }

    }

    /**
     * Builds the request fields shared by banner and interstitial loads; any exception, such as
     * one from a null adInfo, is swallowed, so the result may hold only the keys put before it.
     */
    JSONObject getCommonAdInfo() {
        JSONObject adInfo = new JSONObject();

        try {
            adInfo.put("media_key", AdMixer.getInstance().getMediaKey());
            adInfo.put("adunit_id", this.adInfo.getAdUnitId());
            adInfo.put("width", AdMixer.getInstance().getWidth(this.adInfo.getAdUnitId()));
            adInfo.put("height", AdMixer.getInstance().getHeight(this.adInfo.getAdUnitId()));
        } catch (Exception ex) {
        }

        return adInfo;
    }

    boolean createAdView () {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start createAdView");

        adView = new AXAdView(baseActivity.getApplicationContext());

        JSONObject adInfo = getCommonAdInfo();

        RelativeLayout.LayoutParams contentViewLayoutParams = new  RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        contentViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Starts hidden; responseAXEvent makes it visible once an ad is received.
        adView.setVisibility(View.GONE);

        // Measures the on-screen rectangle of the container's parent, not the container itself;
        // this throws if parentAdView has no parent or that parent is not a View.
        Rect rect = new Rect();
        ((View) parentAdView.getParent()).getGlobalVisibleRect(rect);

        // The rectangle is sent before the view is attached, and the listener before the load, so
        // load callbacks already reach this adapter.
        sendCommand(CMD_SET_PARENT_RECT, rect, null);
        parentAdView.addView(adView,  contentViewLayoutParams);
        sendCommand(CMD_SET_LISTENER, this, null);
        // The banner load passes the request JSON as the first argument, while the interstitial
        // load passes the context first and the JSON second.
        sendCommand(CMD_SET_LOAD_AD, adInfo, null);

        return true;
    }

    /**
     * Relies on adView being null, because sendCommand prefers adView and would otherwise send
     * these commands to the banner.
     */
    boolean createInterstitialAdView () {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start createInterstitialAdView");

        interstitial = new InterstitialAdController();

        JSONObject adInfo = getCommonAdInfo();
        JSONObject popupInfo = new JSONObject();

        // Popup options are added only for the Popup type with a non-null option object; each
        // optional text or color is left out when null.
        if (this.adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) && this.adInfo.getPopupAdOption() != null) {
            //popup options
            try {
                adInfo.put("disable_backKey", this.adInfo.getPopupAdOption().isDisableBackKey);
                popupInfo.put("use_right_button", this.adInfo.getPopupAdOption().isUseRightButton);
                if (this.adInfo.getPopupAdOption().leftButtonText != null)
                    popupInfo.put("left_button_text", this.adInfo.getPopupAdOption().leftButtonText);
                if (this.adInfo.getPopupAdOption().leftButtonColor != null)
                    popupInfo.put("left_button_color", this.adInfo.getPopupAdOption().leftButtonColor);
                if (this.adInfo.getPopupAdOption().rightButtonText != null)
                    popupInfo.put("right_button_text", this.adInfo.getPopupAdOption().rightButtonText);
                if (this.adInfo.getPopupAdOption().rightButtonColor != null)
                    popupInfo.put("right_button_color", this.adInfo.getPopupAdOption().rightButtonColor);
                if (this.adInfo.getPopupAdOption().buttonFrameColor != null)
                    popupInfo.put("button_frame_color", this.adInfo.getPopupAdOption().buttonFrameColor);
                // popup_option is put last, so a JSONException on any earlier field drops the
                // whole popup block while the load still goes ahead.
                adInfo.put("popup_option", popupInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // The unit's close button delay in ms (support.AdUnit keeps it as priority).
            AdUnit adUnit = AdMixer.getInstance().getAdUnit(this.adInfo.getAdUnitId());
            adInfo.put("close_btn_delay", adUnit != null ? adUnit.closeButtonDelayMs : 0);
            adInfo.put("close_button_bound", this.adInfo.getBound());
            // Sent as the enum ordinal, so reordering InterstitialAdType constants changes the
            // number the network receives.
            adInfo.put("interstitial_ad_type", this.adInfo.getInterstitialAdType().ordinal());
            adInfo.put("use_background_alpha", this.adInfo.isUseBackgroundAlpha());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommand(CMD_SET_LISTENER, this, null);
        sendCommand(CMD_SET_LOAD_AD, baseActivity, adInfo);

        return true;
    }

    @Override
    public boolean isSupportInterstitialClose() {
        return true;
    }

    @Override
    public boolean loadInterstitialAd(Context context, RelativeLayout parentAdView) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start interstitial");

        this.baseActivity = context;
        this.parentAdView = parentAdView;
        return createInterstitialAdView();
    }

    @Override
    public boolean loadRewardInterstitialAd(Context context, RelativeLayout parentAdView) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start interstitial video");

        videoAd = new InterstitialVideoAdController();

        JSONObject adInfo = getCommonAdInfo();
        String videoType = AdMixer.getInstance().getVideoType(this.adInfo.getAdUnitId());
        rewarded = String.valueOf(AXAdInfo.VideoAdType.Reward.ordinal()).equals(videoType);
        try {
            adInfo.put("isInterstitial", 1);
            adInfo.put("videoType", videoType);
            adInfo.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(this.adInfo.getAdUnitId()));
            adInfo.put("mute_state", this.adInfo.getMuteState());
            // Custom params become one query-style string in the map's iteration order, e.g.
            // {a=1, b=2} gives "cpl_a=1&cpl_b=2".
            if (this.adInfo.getCustomParams() != null) {
                StringBuilder cpl = new StringBuilder();
                for (Map.Entry<String, String> entry : this.adInfo.getCustomParams().entrySet()) {
                    if (cpl.length() > 0) cpl.append("&");
                    cpl.append(String.format("cpl_%s=%s", entry.getKey(), entry.getValue()));
                }
                adInfo.put("custom_param", cpl.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The controller reports through its own listener, so its events never mix with the
        // banner's or the interstitial's in responseAXEvent.
        videoAd.handleCommand(CMD_SET_LISTENER, (AXAdEventListener) this::handleAdmixerInterstitialEvent, null);
        videoAd.handleCommand(CMD_SET_LOAD_AD, context, adInfo);
        return true;
    }

    /**
     * Shows the loaded video: command 5 starts InterstitialVideoAdActivity.
     */
    @Override
    public boolean show(Activity activity) {
        if (videoAd != null && videoAd.videoAsset != null) {
            videoAd.handleCommand(CMD_DISPLAY_AD, activity, null);
            return true;
        }
        // A received native or in-layout video ad is already in the layout.
        if (adView instanceof AXAdNativeView || adView instanceof AXAdVideo) {
            return true;
        }
        return show();
    }

    /**
     * Starts an AXAdNativeView in the parent with the unit's request and the AdInfo's view binder;
     * the view reports back through responseAXEvent.
     */
    @Override
    public boolean loadNativeAd(Context context, RelativeLayout parentAdView) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start nativeAd");

        this.baseActivity = context;
        this.parentAdView = parentAdView;
        adView = new AXAdNativeView(context);

        JSONObject adInfo = getCommonAdInfo();
        try {
            // The binder object itself, not JSON data.
            adInfo.put("nativeViewBinder", this.adInfo.getAdViewBinder());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return startMediaView(context, adInfo);
    }

    /**
     * Starts an AXAdVideo, the in-layout video, in the parent with the unit's request (not full
     * screen); the view reports back through responseAXEvent.
     */
    @Override
    public boolean loadVideoAd(Context context, RelativeLayout parentAdView) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start videoAd");

        this.baseActivity = context;
        this.parentAdView = parentAdView;
        adView = new AXAdVideo(context);

        JSONObject adInfo = getCommonAdInfo();
        try {
            adInfo.put("isInterstitial", 0);
            adInfo.put("videoType", AdMixer.getInstance().getVideoType(this.adInfo.getAdUnitId()));
            adInfo.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(this.adInfo.getAdUnitId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return startMediaView(context, adInfo);
    }

    /**
     * Adds adView (native or in-layout video) to the parent, then sets this adapter as its listener
     * before the load, so the result reaches it.
     */
    boolean startMediaView(Context context, JSONObject adInfo) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parentAdView.addView(adView, params);

        sendCommand(CMD_SET_LISTENER, this, null);
        sendCommand(CMD_SET_LOAD_AD, context, adInfo);
        return true;
    }

    /**
     * Events of the native view and of the video player in its main slot.
     */
    public void handleAdmixerNativeEvent(Object sender, String code, Integer intParam, Object objParam) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] handleAdmixerNativeEvent - Event : " + code + ", intParam : " + intParam);

        switch (code) {
            case EVT_AD_RECEIVED:
                fireOnAdReceived();
                break;
            case EVT_AD_RECEIVE_FAILED:
                // The view's own code is only logged; the failure is passed on with the no-ad code
                // and the view's message.
                fireOnAdReceiveAdFailed(ErrorCode.NO_ADS.getCode(), String.valueOf(objParam));
                break;
            case EVT_AD_DISPLAYED:
                fireOnNativeAdShown();
                break;
            case EVT_AD_CLICKED:
                fireOnAdClick();
                break;
        }
    }

    @Override
    public boolean canLoadOnly() {
        return true;
    }

    @Override
    public boolean canPopupAd() {
        return true;
    }

    @Override
    public boolean show() {
        AdMixerLog.d("AdMixerAdapter","[Admixer] start show");

        // The interstitial's display command answers Boolean.TRUE once its activity is started.
        return Boolean.TRUE.equals(sendCommand(CMD_DISPLAY_AD, null, null));
    }

    /**
     * Events of the AX views, called by them through reflection. Events of the interstitial and of
     * the in-layout video go to handleAdmixerInterstitialEvent; the rest are the banner's.
     */
    @Override
    public void responseAXEvent(Object sender, String code, Integer errorCode, Object errorMessage) {
        // The native view has its own events.
        if (adView instanceof AXAdNativeView) {
            handleAdmixerNativeEvent(sender, code, errorCode, errorMessage);
            return;
        }
        if (adView instanceof AXAdVideo || (sender != null && sender == interstitial)) {
            handleAdmixerInterstitialEvent(sender, code, errorCode, errorMessage);
        } else {
            handleAdmixerBannerEvent(sender, code, errorCode, errorMessage);
        }
    }

    /**
     * On a failure event, errorCode carries the network's error number and errorMessage its text;
     * errorCode is unboxed there, so it must be non-null, and errorMessage must be a String or null.
     */
    public void handleAdmixerBannerEvent(Object sender, String code, Integer errorCode, Object errorMessage) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] handleAdmixerBannerEvent - "  + ", Event : " + code + ", intParam : " + errorCode + ", objParam : " + errorMessage);

        if (code.equals(EVT_AD_RECEIVED)) {
            AdMixerLog.d("AdMixerAdapter","[Admixer] received banner");

            adView.setVisibility(View.VISIBLE);

            fireOnAdReceived();

        } else if (code.equals(EVT_AD_RECEIVE_FAILED)) {
            int intParam = errorCode;
            String strParam = (String) errorMessage;

            AdMixerLog.d("AdMixerAdapter","[Admixer] banner error : " + strParam + "(" + intParam + ")");

            // The network's own code is only logged; listeners get this fixed code with the
            // network's message, and nothing is sent if a result was already fired.
            fireOnAdReceiveAdFailed(ErrorCode.ADAPTER_ERROR.getCode(), strParam);

        } else if (code.equals(EVT_AD_DISPLAYED)) {
            // The creative is on screen; the view may now count the banner as showing.
            fireOnAdLoadComplete();

        } else if (code.equals(EVT_AD_CLICKED)) {
            AdMixerLog.d("AdMixerAdapter","[Admixer] banner clicked");
            fireOnAdClick();
        }
    }

    public void handleAdmixerInterstitialEvent (Object sender, String code, Integer errorCode, Object errorMessage) {
        AdMixerLog.d("AdMixerAdapter","[Admixer] handleAdmixerInterstitialEvent - "  + ", Event : " + code + ", intParam : " + errorCode + ", objParam : " + errorMessage);

        if (code.equals(EVT_AD_RECEIVED)) {
            fireOnAdReceived();
        } else if (code.equals(EVT_AD_RECEIVE_FAILED)) {
            // The network's own code is only logged; listeners get the no-ad code with the
            // network's message.
            fireOnAdReceiveAdFailed(ErrorCode.NO_ADS.getCode(), String.valueOf(errorMessage));
        } else if (code.equals(EVT_AD_DISPLAYED)) {
            fireOnInterstitialAdShown();
        } else if (code.equals(EVT_AD_CLICKED)) {
            fireOnAdClick();
        } else if (code.equals(EVT_AD_CLOSED)) {
            fireOnInterstitialAdClosed();
        } else if (code.equals(EVT_AD_LEFT_BUTTON_CLICKED)) {
            fireOnInterstitialLeftButtonClicked();
        } else if (code.equals(EVT_AD_RIGHT_BUTTON_CLICKED)) {
            fireOnInterstitialRightButtonClicked();
        } else if (code.equals("onCompletion")) {
            // A completed video; for a reward unit it also earns the reward.
            fireOnRewardComplete();
            if (rewarded) fireOnEarnedReward();
        } else if (code.equals("onSkipped")) {
            fireOnVideoSkipped();
        }
    }


}
