/*
 * Loads a VAST interstitial video through VastAdLoader and shows it in
 * InterstitialVideoAdActivity, controlled by integer commands. Command 3 builds the ad info, with
 * defaults for video settings, and starts the loader with this controller as its listener. A
 * class-1 result stores a single asset or a pod, keeping its first asset for display. Command 5
 * can only run after a successful load, because it needs that asset. It passes the asset, ad info
 * and any pod to the activity, and registers this controller statically for events 1003 to 1007.
 * Those events are forwarded to the listener, directly when it implements AXAdEventListener and
 * otherwise by reflection.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.common.videoads.InterstitialVideoAdActivity;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;
import com.mitetix.admixerssp.support.AdUnit;
import com.mitetix.admixerssp.support.EventListener;
import com.mitetix.admixerssp.support.VastAdLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdMixer 전면 비디오 광고 컨트롤러
 *
 * <p>VastAdLoader를 사용하여 VAST 광고를 로드하고,
 * 표시 요청 시 InterstitialVideoAdActivity를 시작하여
 * 비디오 재생을 처리한다. 종료 시 VastAdLoader를 릴리스한다.</p>
 */
public final class InterstitialVideoAdController implements EventListener
{
    public VastAdLoader videoLoader;
    public Context context;
    public AXAdInfo adInfo;
    public ArrayList videoPod;
    public VideoAdAsset videoAsset;

    public Object listener;

    public Object handleCommand(int command, Object arg1, Object arg2)
    {
        switch (command)
        {
            case 1: // setListener
                this.listener = arg1;
                break;
            case 3: // requestAd
                Context ctx = (Context) arg1;
                JSONObject options = (JSONObject) arg2;
                // A second request is ignored until command 4 nulls videoLoader.
                if (videoLoader != null) return null;                // 이미 광고가 있으면 무시
                try {
                    String adUnitId = options.getString("adunit_id");
                    String mediaKey = options.getString("media_key");
                    int width = options.getInt("width");
                    int height = options.getInt("height");

                    AXAdInfo.Builder builder = new AXAdInfo.Builder(mediaKey, adUnitId, width, height);
                    // Defaults when a key is absent: isInterstitial 1, videoType and
                    // videoPlacement "0", not muted, and 12000 ms for both the start timeout and
                    // the stall timeout.
                    builder.isInterstitial(options.optInt("isInterstitial", 1))
                            .setVideoType(options.optString("videoType", "0"))
                            .setVideoPlacement(options.optString("videoPlacement", "0"))
                            .setMute(options.optBoolean("mute_state", false))
                            .setVideoPlaybackTimeoutMs(options.optLong("video_start_timeout_ms", 12000L))
                            .setVideoStallTimeoutMs(options.optLong("video_stall_timeout_ms", 12000L))
                            .setDisableBackKey(options.optBoolean("disable_backKey", true));
                    if (options.has("custom_param"))
                        builder.setCustomParams(options.getString("custom_param"));

                    // The serial comes from the AdUnit registered under this adunit_id. An
                    // unregistered id leaves it unset.
                    AdUnit adUnit = AdMixer.getInstance().getAdUnit(adUnitId);
                    if (adUnit != null)
                        builder.setAdSerial(adUnit.serial);

                    adInfo = builder.build();
                    context = ctx;

                    videoLoader = new VastAdLoader(ctx, adInfo);
                    videoLoader.listener = this;
                    // Width and height in the options are in dp. They are converted to pixels for
                    // the context's display before becoming the loader's minimum size.
                    int pixelWidth = DisplayUtil.PixelFromDP(context, width);
                    int pixelHeight = DisplayUtil.PixelFromDP(context, height);
                    videoLoader.ensureMinSize(new Rect(0, 0, pixelWidth, pixelHeight));
                    videoLoader.requestAd();
                } catch (JSONException e) {
                    AdMixerLog.w("AXAdInterstitialVideoAd: Failed to parse ad info: " + e.getMessage());
                    notifyListener("onFailedToReceiveAd", 1, e.getMessage());
                }
                break;
            case 4: // stopRequest — release resources
                if (videoLoader != null)
                {
                    videoLoader.stopRequest();
                    videoLoader = null;
                }
                listener = null;
                context = null;
                // Clearing the asset also makes a later command 5 stop at its null check.
                videoAsset = null;
                videoPod = null;
                break;
            case 5: // showAd
                // The asset is set only by a successful class-1 event, so calling show before
                // load, or after stop, logs and returns null. Every path through this command
                // returns null.
                if (videoAsset == null)
                {
                    AdMixerLog.w("AXAdInterstitialVideoAd", "Cannot show: asset is null");
                    return null;
                }

                Intent videoIntent = new Intent(context, InterstitialVideoAdActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("VideoAdAsset", videoAsset);
                bundle.putSerializable("AxAdInfo", adInfo);
                // The pod is attached only when the loader delivered a list. Example: a 3-asset
                // pod sends all 3 under VideoAdPod, with the first also sent as VideoAdAsset.
                if (videoPod != null)
                {
                    bundle.putSerializable("VideoAdPod", videoPod);
                }
                videoIntent.putExtras(bundle);

                // The listener goes to the activity through a static setter, not inside the Intent
                // extras.
                InterstitialVideoAdActivity.setListener(this);
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(videoIntent);
                break;
            case 6: // get wrapper json (optional)
                // Null once stop has cleared the loader.
                return videoLoader != null ? videoLoader.wrapperJson : null;
        }
        return null;
    }

    @Override
    public void handleSingleEvent(int clazz, int event, int param, Object extra)
    {
        switch (clazz)
        {
            case 1:
                // 로드 결과 이벤트 (0: 성공, 그 외 실패)
                if (event == 0)
                {
                    AdMixerLog.d("AXAdInterstitialVideoAd",
                            "Video load completed successfully");

                    // VastAdLoader가 전달하는 객체들을 처리 (Asset 혹은 List)
                    if (extra instanceof VideoAdAsset)
                    {
                        this.videoAsset = (VideoAdAsset) extra;
                        this.videoPod = null;
                    }
                    else if (extra instanceof List)
                    {
                        List<?> rawPod = (List<?>) extra;
                        // The list is copied into an ArrayList so that it can go into the Bundle
                        // as Serializable.
                        this.videoPod = new ArrayList<>(rawPod);

                        if (!videoPod.isEmpty())
                        {
                            // 전면 비디오의 경우 pod 1번
                            this.videoAsset = (VideoAdAsset) videoPod.get(0);
                        }
                    }

                    // This turns a success without a usable asset into a failure with code 1. That
                    // covers an extra of neither type, or an empty pod when no earlier asset was
                    // stored.
                    if (this.videoAsset == null)
                    {
                        notifyListener("onFailedToReceiveAd", 1, "VAST Asset is null");
                    }
                    else
                        notifyListener("onReceivedAd", 0, videoAsset);
                }
                else
                    notifyListener("onFailedToReceiveAd", event, extra);
                break;
            // Playback events 1003 to 1007 map one-to-one to listener callbacks, with code 0 and
            // no extra.
            case 1003:
                notifyListener("onClosedAd", 0, null);
                break;
            case 1004:
                notifyListener("onDisplayedAd", 0, null);
                break;
            case 1005:
                notifyListener("onClickedAd", 0, null);
                break;
            case 1006:
                notifyListener("onCompletion", 0, null);
                break;
            case 1007:
                notifyListener("onSkipped", 0, null);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public void notifyListener(String event, int code, Object extra)
    {
        // Events are dropped when no listener is set, for example after command 4.
        if (listener == null) return;

        // AXAdEventListener를 우선 체크 (리플렉션 없이 직접 호출)
        if (listener instanceof AXAdEventListener)
        {
            ((AXAdEventListener) listener).responseAXEvent(this, event, code, extra);
            return;
        }

        try
        {
            // Fallback to reflection for other listener types
            Method m = listener.getClass().getMethod(
                    "responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            // This listener must have a public responseAXEvent(Object, String, Integer, Object).
            // When it does not, the failure is only logged and the event is lost.
            m.invoke(listener, this, event, code, extra);
        }
        catch (Throwable t)
        {
            AdMixerLog.w("AXAdInterstitialVideoAd: Failed to deliver event via reflection for " + event);
        }
    }
}
