/*
 * Drives a single static interstitial ad through its life, controlled by integer commands. Command
 * 3 builds the ad info from JSON options and starts an AdLoader that reports back through
 * handleSingleEvent. A load result (class 1) sets adLoaded, and command 5 then refuses to run
 * until that has happened. Command 4 finishes any shown activity, releases the loader and clears
 * the state so a new request can be made. Every outcome reaches the caller's listener by a
 * reflective call to responseAXEvent.
 */
package com.mitetix.admixerssp.common.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.staticads.InterstitialAdActivity;
import com.mitetix.admixerssp.support.EventListener;
import com.mitetix.admixerssp.support.UrlOpener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * AdMixer 전면 광고 컨트롤러
 *
 * <p>AdLoader로 광고를 요청하고,
 * 표시 요청 시 InterstitialAdActivity를 시작한다.
 * 종료 시 AdLoader를 release한다.</p>
 */
public final class InterstitialAdController implements EventListener
{
    /**
     * Static and weak, so publishing a controller here does not keep it from being collected. Only
     * one controller is held at a time.
     */
    public static WeakReference activeController;

    public AdLoader loader;
    public Context context;
    public AXAdInfo adInfo;
    /** The popup_option sent with the request; null when none was sent. */
    public PopupOptions popupOptions;

    public boolean adLoaded = false;   // 광고 로드 완료
    public boolean displayed = false;  // 화면 표시됨
    public boolean dismissed = false;  // 닫힘 여부

    public Object listener;
    public WeakReference activityRef;

    public Object sendCommand(int command, Object arg1, Object arg2)
    {
        switch (command)
        {
            case 1: // setListener
                this.listener = arg1;
                break;
            case 3: // requestAd
                Context ctx = (Context) arg1;
                JSONObject options = (JSONObject) arg2;
                // Any loader present blocks a new request, and command 4 is what nulls it. A
                // request that fails before the loader is assigned leaves it null, so the request
                // can be retried.
                if (loader != null) return null;                // 이미 광고가 있으면 무시
                try {
                    AXAdInfo.Builder builder = new AXAdInfo.Builder(
                            options.getString("media_key"),
                            options.getString("adunit_id"),
                            options.getInt("width"),
                            options.getInt("height"))
                            .isInterstitial(1);

                    builder.closeDelay(options.optInt("close_btn_delay", 0));
                    // A missing close_button_bound falls back to 100.
                    builder.closeButtonBound(options.optInt("close_button_bound", 100));

                    int iType = options.optInt("interstitial_ad_type", 0);
                    AXAdInfo.InterstitialAdType[] types = AXAdInfo.InterstitialAdType.values();
                    // An out-of-range ordinal falls back to Basic instead of throwing, for example
                    // -1, or the number of constants itself.
                    AXAdInfo.InterstitialAdType adType = (iType >= 0 && iType < types.length) ? types[iType] : AXAdInfo.InterstitialAdType.Basic;
                    builder.interstitialAdType(adType);
                    builder.setDisableBackKey(options.optBoolean("disable_backKey", true));
                    // A house request goes to hadsUrl.
                    builder.setHouse(options.optString("houseAd", ""));

                    adInfo = builder.build();
                    context = ctx;
                    JSONObject popupOption = options.optJSONObject("popup_option");
                    // A throwaway banner AdConfig is built only to parse popup_option. A missing
                    // key, or a value that is not a JSON object, leaves popupOptions null.
                    popupOptions = popupOption == null ? null : new AdConfig.AdConfigBuilder(adInfo.getMediaKey(),
                            adInfo.getAdUnitId(), "banner", adInfo.getWidth(), adInfo.getHeight())
                            .withPopupOptions(popupOption).build().getPopupOptions();

                    loader = new AdLoader(ctx, adInfo);
                    loader.requestIndex = options.optInt("n_succ", 0);
                    String failParam = options.optString("n_fail", "");
                    // The null check keeps extraParam a non-null string whatever optString
                    // returns.
                    loader.extraParam = failParam != null ? failParam : "";
                    // This must be set before requestAd so that the load result reaches
                    // handleSingleEvent.
                    loader.listener = this;         // 로더 이벤트를 handleSingleEvent로 수신
                    loader.requestAd();
                } catch (Exception e) {
                    // getString and getInt throw when media_key, adunit_id, width or height is
                    // missing. That is reported as onFailedToReceiveAd with code 1.
                    dispatchEvent("onFailedToReceiveAd", 1, e.getMessage());
                }
                break;
            case 4: // stopRequest — release resources
                Activity iAdActivity = activityRef != null ? (InterstitialAdActivity) activityRef.get() : null;
                if(iAdActivity != null && ! iAdActivity.isFinishing() && ! iAdActivity.isDestroyed())
                    iAdActivity.finish();
                if(loader != null)
                    loader.release();
                loader = null;
                adInfo = null;
                adLoaded = false;
                displayed = false;
                listener = null;
                context = null;
                // Clears the static reference only when it still points at this controller, so a
                // newer controller's reference survives.
                if (activeController != null && activeController.get() == this)
                    activeController = null;
                activityRef = null;
                break;
            case 5: // displayAd
                // adLoaded becomes true only on a class-1 event 0. displayed then blocks a second
                // show until command 4 resets it.
                if(! adLoaded)
                {
                    AdMixerLog.d("AXAdInterstitial: displayAd() called but no ad loaded");
                    return false;
                }
                if (displayed)
                {
                    AdMixerLog.d("AXAdInterstitial: displayAd() already displayed");
                    return false;
                }
                if(context == null)
                {
                    AdMixerLog.w("AXAdInterstitial: displayAd() called but context is null");
                    return false;
                }

                // InterstitialAdActivity 시작 (광고 렌더링 + 닫기 버튼 담당)
                displayed = true;
                dismissed = false;
                if (activeController != null && activeController.get() != null)
                    AdMixerLog.w("AXAdInterstitial: 기존 pending 컨트롤러가 덮어써집니다 — 동시 전면 1개만 권장");
                // A second display from another controller replaces the reference here; the
                // warning above only logs that.
                activeController = new WeakReference(this);
                Intent intent = new Intent(context, InterstitialAdActivity.class);
                // Required when the stored context is not an Activity, such as an application
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            case 6: // get ad json
                return loader != null ? loader.adJson : null;
        }
        return null;
    }

    @Override
    public void handleSingleEvent(int clazz, int event, int param, Object extra)
    {
        switch (clazz)
        {
            // AdWebViewClient sends (1, 0, 0, null) on success and (1, 2, 0, message) on failure.
            // A failure therefore reaches the listener as onFailedToReceiveAd with code 2 and the
            // message as extra.
            case 1:
                if(event == 0)
                    adLoaded = true;
                dispatchEvent(event == 0 ? "onReceivedAd" : "onFailedToReceiveAd", event, extra);
                break;
            // A click carries the URL in extra. The activity from activityRef is used first, then
            // the context if it is an Activity. With neither, or when UrlOpener.openUrl returns
            // false, no onClickedAd is sent.
            case 2:
                Activity activity = activityRef != null ? (Activity) activityRef.get() : null;
                if (activity == null && context instanceof Activity)
                    activity = (Activity) context;
                if (activity != null && UrlOpener.openUrl(activity, (String) extra))
                    dispatchEvent("onClickedAd", 0, null);
                break;
        }
    }

    public void dispatchEvent(String event, int code, Object extra)
    {
        if (listener == null) return;
        try {
            // The listener needs a public responseAXEvent(Object, String, Integer, Object), and
            // code is boxed to Integer to match. Any lookup or invocation failure is discarded
            // silently.
            Method m = listener.getClass().getMethod(
                "responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            m.invoke(listener, this, event, code, extra);
        } catch (Throwable t) {}
    }
}
