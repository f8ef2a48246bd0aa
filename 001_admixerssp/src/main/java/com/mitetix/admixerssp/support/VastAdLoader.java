/*
 * Loads one video ad: it requests an ad from Constants.adsUrl, parses the returned markup into
 * video assets off the main thread, and follows VAST wrapper URIs up to five levels deep. Control
 * runs requestAd, then onComplete with tag 4, then handleResponse, then a parse on BaseCommand's
 * executor posted back to the main handler. From there it goes to handleAssets and loadMediaFile.
 * A wrapper URI triggers a tag 99 fetch that returns through onComplete and handleWrapperResult to
 * loadMediaFile again. Results reach the inherited listener through handleSingleEvent. stopRequest
 * clears loading and the listener, so callbacks still pending on the main handler return without
 * acting.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.command.BaseCommand;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.common.core.AdDisplayType;
import com.mitetix.admixerssp.common.core.AdRequestUrl;
import com.mitetix.admixerssp.common.core.AdRequestUrlParams;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class VastAdLoader extends EventHolder implements CommandCallback {
    public final Context context;
    public final AXAdInfo adInfo;
    /**
     * Set only by ensureMinSize; when null, requestAd sends no width or height.
     */
    public Rect viewBounds;
    /**
     * Guards requestAd against a second concurrent request and lets posted callbacks detect a
     * stop.
     */
    public boolean loading = false;
    public HttpRequestCommand requestTask = null;
    /**
     * Counts wrapper fetches made for the current chain; loadMediaFile refuses a sixth.
     */
    public int wrapperDepth = 0;
    /**
     * Body of the tag 4 ad response, kept so error reports can include it even during wrapper
     * fetches.
     */
    public JSONObject wrapperJson;
    /**
     * Sent as impCount only when greater than zero.
     */
    public int sequence = 0;
    public String tag = "";

    public VideoAdAsset videoAsset;
    public AdVideoView videoPlayer;

    public VastAdLoader(Context context, AXAdInfo adInfo) {
        this.adInfo = adInfo;
        this.context = context;
    }

    /**
     * Works on a copy, so the caller's Rect is unchanged. Left and top stay fixed and only right
     * or bottom grows. Example: bounds (0,0,200,100) with a minimum width of 320 px become
     * (0,0,320,100).
     */
    public final void ensureMinSize(Rect rect) {
        this.viewBounds = new Rect(rect);
        int minW = DisplayUtil.PixelFromDP(context, adInfo.getWidth());
        int minH = DisplayUtil.PixelFromDP(context, adInfo.getHeight());
        if (viewBounds.width() < minW) {
            viewBounds.set(viewBounds.left, viewBounds.top, viewBounds.left + minW, viewBounds.bottom);
        }
        if (viewBounds.height() < minH) {
            viewBounds.set(viewBounds.left, viewBounds.top, viewBounds.right, viewBounds.top + minH);
        }
    }

    public final void requestAd() {
        // A second call while loading does nothing.
        if (loading) return;
        
        String adapterName = AdMixer.getInstance().getAdapterName();

        // loading is set before the adapter check. When another adapter is named, the method
        // returns with loading still true, so later calls return at the guard above until
        // stopRequest clears it.
        loading = true;

        if (adapterName != null && !adapterName.isEmpty() && !adapterName.equals("AdMixer")) {
            return;
        }

        AdRequestUrlParams params = new AdRequestUrlParams(Constants.adsUrl, adInfo.getMediaKey(), adInfo.getAdUnitId());

        params.mediaType = "video";
        params.interstitial = adInfo.isInterstitial();
        params.network = NetworkUtils.getNetworkType(context);
        params.tag = tag;
        if (sequence > 0) {
            params.impCount = String.valueOf(sequence);
        }

        params.videoType = adInfo.getVideoType();
        params.videoPlacement = adInfo.getVideoPlacement();

        if (viewBounds != null) {
            // viewBounds is in pixels and the request wants dp; the cast truncates any fraction.
            params.width = (int) DisplayUtil.DPFromPixel(context, viewBounds.width());
            params.height = (int) DisplayUtil.DPFromPixel(context, viewBounds.height());
        }

        params.carrier = CommonUtils.getOperatorName(context);
        params.bundleId = (context != null) ? context.getPackageName() : "";

        try {
            // Reads the IAB TCF consent string from the app's default shared preferences name. A
            // missing or empty value leaves tcfConsent unset, and a read failure is only logged.
            String prefsName = context.getPackageName() + "_preferences";
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String tcString = prefs.getString("IABTCF_TCString", null);
            if (tcString != null && !tcString.isEmpty()) {
                params.tcfConsent = tcString;
            }
        } catch (Exception e) {
            AdMixerLog.w("AXAdVideoLoader: TCF consent read failed: " + e.getMessage());
        }

        requestTask = new HttpRequestCommand(context, this);
        requestTask.setUrl(new AdRequestUrl(params).buildUrl());
        // The tag is how onComplete tells this ad request apart from a wrapper fetch (99).
        requestTask.setTag(4); // ad request
        requestTask.execute();
    }

    public final void stopRequest() {
        if (!loading) return;
        AdMixerLog.d("AdMixer Stop Request");
        loading = false;

        if (requestTask != null) {
            requestTask.cancel();
            requestTask = null;
        }
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        AdMixerLog.d("Request Stopped");
        // Clearing the listener makes handleWrapperResult, handleAssets and handleParseError
        // return early, and silences events sent from onComplete.
        this.listener = null;
    }

    @Override
    public final void onComplete(Command task) {
        if (task.getTag() == 4) { // ad request
            Object data = task.getData();
            // A tag 4 result that is not an AdResponse is ignored, so the listener hears nothing
            // for it.
            if (data instanceof AdResponse) {
                this.wrapperJson = ((AdResponse) data).body;
                handleResponse((BaseCommand) task);
            }
        } else if (task.getTag() == 99) { // VAST wrapper fetch
            try {
                AdMixerLog.d("AXAdVideoLoader: [VAST-WRAPPER] Response received. depth=" + wrapperDepth);

                // The URI is cleared before the merge, so a URI still present when loadMediaFile
                // runs comes from the fetched document. Otherwise the same wrapper would be
                // fetched again.
                videoAsset.setVASTAdTagURI(null);

                Object data = task.getData();
                if (data instanceof AdResponse) {
                    // getString throws JSONException when "data" is absent, which leads to the
                    // catch below and a failure event.
                    final String adm = ((AdResponse) data).body.getString("data");
                    // The JSON text is captured on this thread before parsing moves to the
                    // executor.
                    final String responseJson = wrapperJson != null ? wrapperJson.toString() : "";
                    
                    BaseCommand.getExecutor().execute(() -> {
                        VideoAdAsset newData = JSONUtils.parseVideoAd(adm);
                        // The parse runs on the executor, but the result is handled on the main
                        // handler, where the loader's state is read and changed.
                        BaseCommand.getMainHandler().post(() -> handleWrapperResult(newData, responseJson));
                    });
                }

            } catch (Exception e) {
                AdMixerLog.e("AXAdVideoLoader: [VAST-WRAPPER] Exception: " + e.getMessage());
                ErrorReporter.reportAdError(context, adInfo, e.getMessage(), wrapperJson != null ? wrapperJson.toString() : "");
                
                String msg = "Unknown Error";
                Object d = task.getData();
                if (d instanceof AdResponse) msg = ((AdResponse)d).errorMsg;
                
                if (listener != null) {
                    listener.handleSingleEvent(1, 1, 0, msg);
                }
            }
        }
    }

    public final void handleResponse(BaseCommand task) {
        Object d = task.getData();
        // Only an AdResponse with error code 0 counts as success; any other data maps to -1 and
        // takes the failure branch.
        int errorCode = (d instanceof AdResponse) ? ((AdResponse) d).errorCode : -1;
        
        if (errorCode == 0) {
            if (listener != null) {
                // Event 10 is sent before the markup is parsed, so it can come before a later
                // parse failure.
                listener.handleSingleEvent(10, 0, 0, null);
            }
            try {
                final String adm = wrapperJson.getString("adm");
                final String responseJson = wrapperJson.toString();
                
                BaseCommand.getExecutor().execute(() -> {
                    // Skips parsing when stopRequest ran after the task was queued.
                    if (!loading) return;
                    try {
                        List assets = JSONUtils.parseVideoAds(adm);
                        BaseCommand.getMainHandler().post(() -> handleAssets(assets, responseJson));
                    } catch (Exception e) {
                        // Parse failures are posted to the main thread like successes, so
                        // handleParseError applies the same loading and listener guards.
                        BaseCommand.getMainHandler().post(() -> handleParseError(e, responseJson));
                    }
                });
            } catch (Exception e) {
                ErrorReporter.reportAdError(context, adInfo, e.getMessage(), wrapperJson != null ? wrapperJson.toString() : "");
                AdMixerLog.w(e);
                if (listener != null) {
                    listener.handleSingleEvent(1, 1, 0, e.getMessage());
                }
            }
        } else {
            String msg = "Unknown Error";
            if (d instanceof AdResponse) msg = ((AdResponse)d).errorMsg;
            if (listener != null) {
                listener.handleSingleEvent(1, 1, 0, msg);
            }
        }
    }

    public final void loadMediaFile() {
        if (videoAsset == null) return;

        String vastUri = videoAsset.getVASTAdTagURI();
        if (vastUri != null && !vastUri.isEmpty()) {
            // Depth starts at 0 and rises once per fetch, so five wrapper fetches are allowed. A
            // sixth URI at depth 5 ends the load with loading set to false.
            if (wrapperDepth >= 5) {
                AdMixerLog.w("AXAdVideoLoader: VAST Wrapper depth exceeded limit (5)");
                loading = false;
                if (listener != null) {
                    listener.handleSingleEvent(1, 1, 0, "VAST Wrapper depth exceeded");
                }
                return;
            }
            wrapperDepth++;
            AdMixerLog.d("AXAdVideoLoader: [VAST-WRAPPER] Depth=" + wrapperDepth + " Fetching: " + vastUri);

            HttpRequestCommand videoRequest = new HttpRequestCommand(context, this);
            videoRequest.setUrl(videoAsset.getVASTAdTagURI());
            videoRequest.setTag(99); // VAST wrapper fetch
            videoRequest.execute();
            // Returns without an event; the chain continues when the tag 99 response arrives in
            // onComplete.
            return;
        }

        List<?> mediaFiles = videoAsset.getMediaFileList();

        if (mediaFiles != null && !mediaFiles.isEmpty()) {
            // An existing player is reused and keeps its earlier settings.
            if (videoPlayer == null) {
                videoPlayer = new AdVideoView(context);
                videoPlayer.setListener(listener);
                videoPlayer.adInfo = adInfo;
                videoPlayer.videoAsset = videoAsset;
                videoPlayer.adPolicy = AdDisplayType.forAdInfo(adInfo);
                videoPlayer.playbackTracker = new ProgressTracker(
                        adInfo.getVideoPlaybackTimeoutMs(),
                        adInfo.getVideoStallTimeoutMs());
            }
            
            if (listener != null) {
                // On success the event carries the asset itself, not the player.
                listener.handleSingleEvent(1, 0, 0, videoAsset);
            }
        } else {
            String msg = "VAST Error: No MediaFile found in InLine/Wrapper";
            AdMixerLog.w(msg);
            if (listener != null) {
                listener.handleSingleEvent(1, 1, 0, msg);
            }
        }
    }

    public final void handleWrapperResult(VideoAdAsset newData, String responseJson) {
        if (this.listener == null || !loading) return;
        
        if (newData != null) {
            videoAsset.merge(newData);
        }

        // A media list that is null (not just empty) and no further URI ends the chain. Otherwise
        // loadMediaFile either fetches the next wrapper or reports the media.
        if (videoAsset != null && videoAsset.getMediaFileList() == null && (videoAsset.getVASTAdTagURI() == null || videoAsset.getVASTAdTagURI().isEmpty())) {
            loading = false;
            ArrayList errors = videoAsset != null ? videoAsset.getError() : null;
            if (errors != null) {
                // Each non-empty error URL gets its own request; the responses are not used here.
                for (int i = 0; i < errors.size(); i++) {
                    String url = (String) errors.get(i);
                    if (url != null && !url.isEmpty()) {
                        HttpRequestCommand task = new HttpRequestCommand(context, this);
                        task.setUrl(url);
                        task.execute();
                    }
                }
            }
            String msg = "VAST Error: No MediaFile found in Wrapper chain";
            ErrorReporter.reportAdError(context, adInfo, msg, responseJson);
            if (listener != null) {
                listener.handleSingleEvent(1, 1, 0, msg);
            }
            return;
        }
        
        loadMediaFile();
    }

    public final void handleParseError(Exception e, String responseJson) {
        if (this.listener == null || !loading) return;
        ErrorReporter.reportAdError(context, adInfo, e.getMessage(), responseJson);
        if (listener != null) {
            listener.handleSingleEvent(1, 1, 0, e.getMessage());
        }
    }

    public final void handleAssets(List assets, String responseJson) {
        if (this.listener == null || !loading) return;
        
        // An empty parse result is reported with the response JSON.
        if (assets.isEmpty()) {
            String msg = "VAST Error";
            ErrorReporter.reportAdError(context, adInfo, msg, responseJson);
            if (listener != null) {
                listener.handleSingleEvent(1, 1, 0, msg);
            }
        } else if (assets.size() == 1) {
            VideoAdAsset asset = (VideoAdAsset) assets.get(0);
            videoAsset = asset;
            // A single asset goes through loadMediaFile, so it may still start a wrapper fetch.
            loadMediaFile();
            AdMixerLog.d("Initial VideoAd Loading (Async) - Single");
        } else {
            ArrayList<VideoAdAsset> validAssets = new ArrayList<>();
            for (Object obj : assets) {
                VideoAdAsset asset = (VideoAdAsset) obj;
                // Assets with a null or empty media list are dropped from a pod, including
                // wrappers that only carry a URI, because pods are never sent through wrapper
                // fetching.
                if (asset.getMediaFileList() != null && !asset.getMediaFileList().isEmpty()) {
                    validAssets.add(asset);
                }
            }

            if (validAssets.isEmpty()) {
                if (listener != null) {
                    listener.handleSingleEvent(1, 1, 0, "VAST AdPod: No valid MediaFiles");
                }
            } else {
                AdMixerLog.d("Initial VideoAd Loading (Async) - AdPod (" + validAssets.size() + " ads)");
                // A null adInfo or a nonzero interstitial flag hands the raw asset list to the
                // listener instead of building a player.
                if (adInfo == null || adInfo.isInterstitial() != 0) {
                    if (listener != null) {
                        listener.handleSingleEvent(1, 0, 0, validAssets);
                    }
                } else {
                    // The pod fields are set only when a new player is created; an existing player
                    // is passed on as it is.
                    if (videoPlayer == null) {
                        videoPlayer = new AdVideoView(context);
                        videoPlayer.setListener(listener);
                        videoPlayer.adInfo = adInfo;
                        videoPlayer.adPolicy = AdDisplayType.forAdInfo(adInfo);
                        videoPlayer.playbackTracker = new ProgressTracker(
                                adInfo.getVideoPlaybackTimeoutMs(),
                                adInfo.getVideoStallTimeoutMs());
                        videoPlayer.adPod = validAssets;
                        videoPlayer.podIndex = 0;
                        // Playback starts at podIndex 0, the first valid asset.
                        videoPlayer.videoAsset = validAssets.get(0);
                    }
                    if (listener != null) {
                        listener.handleSingleEvent(1, 0, 0, videoPlayer);
                    }
                }
            }
        }
    }
}
