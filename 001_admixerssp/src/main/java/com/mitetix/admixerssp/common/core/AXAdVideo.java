/*
 * Hosts a video ad inside a RelativeLayout. SDK commands set the listener and configure and start
 * a VideoAdLoader. The controller's events arrive in handleSingleEvent and are turned into
 * named events for a listener called reflectively through responseAXEvent. On success, the
 * controller's video view is attached at full width on a black background, and stopAd releases the
 * controller, listener and view so a new load can start.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.support.EventListener;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdVideo extends RelativeLayout implements EventListener {


    private Context context;
    private VideoAdLoader videoController;
    /**
     * Same reflective contract as the native view: it needs a public responseAXEvent(Object,
     * String, Integer, Object) method, and while it is null, events are dropped.
     */
    private Object listener;
    /**
     * Taken from the controller when an ad succeeds; pauseVideo does nothing until then.
     */
    private AXAdVideoView videoView;

    public AXAdVideo(Context context) {
        super(context);
    }

    /**
     * Video Ad를 종료합니다.
     */
    private void stopAd() {

        // Stopping without a controller does nothing, so repeated stop commands are harmless
        // no-ops.
        if (videoController == null) return;

        AdMixerLog.d("AdMixer VideoAd Stopping");

        videoController.stopRequest();
        videoController = null;
        listener = null;

        if (videoView != null) {
            videoView = null;
        }

        this.removeAllViews();
        AdMixerLog.d("AdMixer VideoAd Stopped");
    }

    /**
     * Video Ad 정보를 가져옵니다.
     * @param context Video Context
     * @param adInfo Ad Info
     */
    private void loadAd(Context context, JSONObject adInfo) {

        // Only one request runs per instance until stopAd clears the controller.
        if (videoController != null) {
            AdMixerLog.d("AdMixer Video Already Loaded");
            return;
        }

        try {
            // The keys media_key, adunit_id, width, height, isInterstitial (an int passed to
            // withFullscreen), videoType and videoPlacement are all required, and any missing one
            // throws the JSONException handled below.
            AdConfig.AdConfigBuilder builder = new AdConfig.AdConfigBuilder(
                    adInfo.getString("media_key"),
                    adInfo.getString("adunit_id"),
                    "video",
                    adInfo.getInt("width"),
                    adInfo.getInt("height"))
                    .withFullscreen(adInfo.getInt("isInterstitial"))
                    .withVideoType(adInfo.getString("videoType"))
                    .withVideoPlacement(adInfo.getString("videoPlacement"));

            // mute_state is optional and defaults to true when absent.
            builder.setMuted(!adInfo.has("mute_state") || adInfo.getBoolean("mute_state"));

            AdConfig adConfig = builder.build();

            this.context = context;
            this.videoController = new VideoAdLoader(context, adConfig);
            this.videoController.setListener(this);

            int width = DisplayUtil.dpToPx(this.context, adInfo.getInt("width"));
            int height = DisplayUtil.dpToPx(this.context, adInfo.getInt("height"));

            Rect r = new Rect(0, 0, width, height);
            videoController.setClipRect(r);
            videoController.startRequest();
        } catch (JSONException e) {
            AdMixerLog.d("AdMixer Video Load Failed : " + "errorCode - " + 1 + ", errorMsg : " + "Error Parsing Ad Info");
            sendEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }


    //리스너에게 이벤트를 보낸다.
    private void sendEvent(String event, int code, Object obj) {

        if (listener == null) {
            return;
        }

        try {
            Method method = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            method.invoke(listener, this, event, code, obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Video Ad 서버로 부터 받은 응답 처리
     * @param code Ad 응답 결과 코드
     * @param obj Ad 정보
     */
    private void onAdResult(int code, Object obj) {

        // Results that arrive before a listener is set are discarded, so command 1 must precede
        // the load result.
        if (listener == null) return;

        if (code == 0) {
            AdMixerLog.d("AdMixer videoAd received ad");
            // Black fills the area around the video; the view spans the full width with wrapped
            // height.
            this.setBackgroundColor(Color.parseColor("#000000"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            videoView = videoController.getVideoView();
            // Without a view, getVideoView has already reported the failure.
            if (videoView == null) return;
            this.addView(videoView, params);
            sendEvent("onReceivedAd", 0, null);
        } else {
            AdMixerLog.d("AdMixer videoAd failed to receive ad");
            sendEvent("onFailedToReceiveAd", code, obj);
        }
    }

    /**
     * 현재 재생 중인 Video Ad를 일시 중지한다.
     */
    private void pauseVideo() {
        if (videoView != null) {
            videoView.onPause();
        }
    }


    /**
     * * SDK로 부터 Service Command를 처리한다.
     * @param cmd Command 명령어
     * @param obj1 추가 사항1
     * @param obj2 추가 사항2
     */
    public Object sendCommand(int cmd, Object obj1, Object obj2) {
        // Same command codes as the native view, plus 7, which pauses playback; unknown codes
        // return null.
        switch (cmd) {
            case 1:
                setListener(obj1);
                break;
            case 3:
                loadAd((Context) obj1, (JSONObject) obj2);
                break;
            case 4:
                stopAd();
                break;
            case 6:
                if (videoController != null) {
                    return videoController.getResponse();
                }
                break;
            case 7:
                pauseVideo();
                break;
            default:
                break;
        }
        return null;
    }

    void setListener(Object obj) {
        listener = obj;
    }

    @Override
    public void handleSingleEvent(int code, int message, int param2, Object paramObj) {

        AdMixerLog.d("handleSingleEvent : " + code + " / paramObj : " + ((paramObj != null) ? paramObj : ""));

        // Code 1 carries the ad result. Codes 1003 to 1007 are playback events, forwarded as named
        // events with code 0 and no payload; other codes are only logged.
        switch (code) {
            case 1:
                onAdResult(message, paramObj);
                break;
            case 1005:
                sendEvent("onClickedAd", 0, null);
                break;
            case 1003:
                sendEvent("onClosedAd", 0, null);
                break;
            case 1006:
                sendEvent("onCompletion", 0, null);
                break;
            case 1004:
                sendEvent("onDisplayedAd", 0, null);
                break;
            case 1007:
                sendEvent("onSkipped", 0, null);
            default:
                break;
        }
    }


}
