/*
 * Loads one video ad. startRequest builds an ad request URL from the AdConfig and the clip size
 * and sends it as an HttpCommand tagged 4. onComplete routes each reply by tag: tag 4 stores the
 * body and parses its "adm" VAST markup into a VideoAdAsset, and tag 99 handles a wrapper reply
 * fetched from the asset's ad tag URI. fetchVastWrapper either follows the next wrapper or creates
 * the AXAdVideoView once no URI remains and it is not fullscreen. Success paths dispatch 1, 0, 0 with
 * the asset, and failure paths dispatch 1, 1, 0 with a message.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.command.HttpCommand;
import com.mitetix.admixerssp.support.CommonUtils;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.support.ErrorReporter;
import com.mitetix.admixerssp.support.JSONUtils;
import com.mitetix.admixerssp.support.NetworkUtils;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 동영상 애드 로더 클래스
 */
public class VideoAdLoader extends EventDispatcher implements Command.OnCommandCompletedListener {
    private final Context context;
    private final AdConfig adConfig;
    /**
     * Set by startRequest before the adapter check, so a skipped request still counts as started;
     * only stopRequest clears it.
     */
    private boolean started = false;
    private HttpCommand requestCommand = null;
    private JSONObject response;
    private VideoAdAsset videoAsset;
    private AXAdVideoView videoView;
    protected Rect clipRect;

    public VideoAdLoader(Context context, AdConfig adConfig) {
        this.adConfig = adConfig;
        this.context = context;
    }

    /**
     * 응답 파싱 처리
     */
    private void parseResponse() {

        // Only a status code of 0 leads to parsing; any other code forwards the response's error
        // message as a failure event.
        if (((AdResponse) requestCommand.getData()).getStatusCode() == 0) {

            try {
                videoAsset = JSONUtils.parseVideoAd(getResponse().getString("adm"));

                if (videoAsset != null && TextUtils.isEmpty(videoAsset.getVASTAdTagURI()) && videoAsset.getMediaFileList() == null) {
                    // An inline ad without media files fails as a wrapper reply without them does.
                    sendErrorTrackers();
                    ErrorReporter.report(context, adConfig, "VAST Error", getResponse().toString());
                    dispatchEvent(1, 1, 0, "VAST Error");
                } else if (videoAsset != null) {
                    // The success event follows from fetchVastWrapper once no wrapper is left.
                    fetchVastWrapper();
                    AdMixerLog.d("Initial VideoAd Loading");
                } else {
                    ErrorReporter.report(context, adConfig, "VAST Error", getResponse().toString());
                    dispatchEvent(1, 1, 0, "VAST Error");
                }

            } catch (NullPointerException e) {
                // A null pointer is dispatched as a failure without going to ErrorReporter.
                e.printStackTrace();
                dispatchEvent(1, 1, 0, e.getMessage());
            } catch (Exception e) {
                // Other exceptions, such as a JSONException when "adm" is absent, are reported
                // with the raw response and then dispatched.
                ErrorReporter.report(context, adConfig, e.getMessage(), getResponse().toString());
                e.printStackTrace();
                dispatchEvent(1, 1, 0, e.getMessage());
            }
        } else {
            dispatchEvent(1, 1, 0, ((AdResponse) requestCommand.getData()).getErrorMsg());
        }
    }

    /**
     * VAST 시작 처리
     */
    private void fetchVastWrapper() {
        // An empty ad tag URI marks an inline ad; for fullscreen no view is created here.
        // Only then is success dispatched, with the resolved asset, so an inline ad not fullscreen
        // already has its view when listeners get it.
        if (TextUtils.isEmpty(videoAsset.getVASTAdTagURI())) {
            if (adConfig.getFullscreen() == 0) {
                createVideoView();
            }
            dispatchEvent(1, 0, 0, videoAsset);
        } else {
            HttpCommand command = new HttpCommand(context, this);
            command.setUrl(videoAsset.getVASTAdTagURI());
            command.setTag(99);
            command.execute();
        }
    }

    /**
     * 동영상 뷰 생성 처리
     */
    private void createVideoView() {
        if (videoView == null) {
            videoView = new AXAdVideoView(context);
            videoView.setListener(listener);
            videoView.createView(adConfig, videoAsset);
        }
    }

    /**
     * 동영상 에러 트래커 전송
     */
    private void sendErrorTrackers() {
        ArrayList<String> errorUrls = null;

        if (videoAsset != null) {
            errorUrls = videoAsset.getError();
        }

        //get errors
        if (errorUrls == null) {
            return;
        }

        //send error trackers
        for (int i = 0; i < errorUrls.size(); i++) {
            //null and empty values are skipped
            if(!TextUtils.isEmpty(errorUrls.get(i))){
                // Each tracker is sent as a separate request with no tag set.
                HttpCommand command = new HttpCommand(context, this);

                command.setUrl(errorUrls.get(i));
                command.execute();
            }
        }
    }

    /**
     * 동영상 영역 설정 (최소 크기 보장)
     */
    public void setClipRect(Rect rect) {
        if (rect == null) {
            clipRect = null;
            return;
        }

        //copy the given rect
        clipRect = new Rect(rect);

        //minimum size
        int minX = DisplayUtil.dpToPx(context, adConfig.getWidth());
        int minY = DisplayUtil.dpToPx(context, adConfig.getHeight());

        //make larger than minimum width
        if (clipRect.width() < minX) {
            // Grows to the right from the fixed left edge: if minX is 640 and the rect is 200
            // wide, right becomes left + 640.
            clipRect.set(clipRect.left, clipRect.top, clipRect.left + minX, clipRect.bottom);
        }

        //make larger than minimum height
        if (clipRect.height() < minY) {
            clipRect.set(clipRect.left, clipRect.top, clipRect.right, clipRect.top + minY);
        }
    }

    /**
     * 광고 요청 시작 처리
     */
    public void startRequest() {

        //prevent from Re-Start action
        if (started) {
            return;
        }

        String adapter = AdMixer.getInstance().getAdapterName();
        started = true;

        // Only an empty adapter list or exactly "AdMixer" lets the request go out; any other value
        // returns after started is already set.
        if (!TextUtils.isEmpty(adapter) && !adapter.equals("AdMixer")) {
            return;
        }

        //create request
        AdRequestUrl.Builder builder = new AdRequestUrl.Builder(Constants.adsUrl, adConfig.getMediaKey(), adConfig.getAdUnitId())
                .setAdFormat(adConfig.getFormat())
                .setFullscreen(adConfig.getFullscreen())
                .setNetwork(NetworkUtils.getNetworkType(context));

        if (clipRect != null) {
            // Pixels are converted back to dp; without a clip rect, width and height stay at the
            // builder's default of 0.
            builder.setWidth(((int) DisplayUtil.pxToDp(context, clipRect.width())))
                    .setHeight(((int) DisplayUtil.pxToDp(context, clipRect.height())));
        }
        builder.setCarrier(CommonUtils.getOperatorName(context));
        builder.setBundle(CommonUtils.getBundle(context));

        this.requestCommand = new HttpCommand(context, this);
        requestCommand.setUrl(builder.build().toUrl());
        requestCommand.setTag(4);
        requestCommand.execute();
    }

    /**
     * 광고 요청 중지 처리
     */
    public void stopRequest() {

        if (!started) {
            return;
        }

        AdMixerLog.d("AdMixer Stop Request");
        started = false;

        if (requestCommand != null) {
            requestCommand.cancel();
            requestCommand = null;
        }

        AdMixerLog.d("Request Stopped");
        listener = null;
    }

    /**
     * 광고 응답 가져오기
     */
    public JSONObject getResponse() {
        return response;
    }

    /**
     * 동영상 뷰 가져오기
     */
    public AXAdVideoView getVideoView() {
        // A missing view is reported and dispatched as a failure, so callers must handle a null
        // return.
        if (videoView == null) {
            ErrorReporter.report(context, adConfig, "VideoView Load Error", getResponse().toString());
            dispatchEvent(1, 1, 0, "Load Error");
            return null;
        }

        return videoView;
    }
    
    /**
     * 리스너 콜백 처리
     */
    @Override
    public void onComplete(Command command) {

        if (command.getTag() == 4) {
            // For tag 4 the completed command is requestCommand, so its body becomes the stored
            // response.
            this.response = ((AdResponse) requestCommand.getData()).getBody();
            parseResponse();

        } else if (command.getTag() == 99) {
            try {
                // Cleared first, so a reply that fails to parse keeps the old asset with no URI,
                // and fetchVastWrapper does not request the same wrapper again.
                videoAsset.setVASTAdTagURI(null);
                VideoAdAsset vastWrapper = JSONUtils.parseVideoAd(((AdResponse) command.getData()).getBody().getString("data"));
                // A null parse keeps the previous asset rather than losing it.
                videoAsset = vastWrapper != null ? vastWrapper : videoAsset;

                // An asset without media files fires its error trackers and ends with a failure
                // event; otherwise the chain continues or the view is built.
                if (videoAsset != null && videoAsset.getMediaFileList() == null) {
                    sendErrorTrackers();
                    ErrorReporter.report(context, adConfig, "VAST Error", getResponse().toString());
                    dispatchEvent(1, 1, 0, "VAST Error");
                } else {
                    fetchVastWrapper();
                }

            } catch (JSONException e) {
                ErrorReporter.report(context, adConfig, e.getMessage(), getResponse().toString());
                // The failure message comes from the initial request's response, not from the
                // wrapper reply.
                dispatchEvent(1, 1, 0, ((AdResponse) requestCommand.getData()).getErrorMsg());
            }
        }
    }
}
