/*
 * Hosts a native ad inside a RelativeLayout. An SDK command configures and starts a
 * NativeAdLoader, whose result comes back through handleSingleEvent into onAdResult. A
 * successful response is parsed into asset objects, and any VAST wrapper chain is followed.
 * renderAd then binds the asset into a layout supplied by the binder and collects image URLs for
 * loadImages, which keeps the layout hidden until every image has loaded. The first visible draw
 * fires impression trackers once, and clicks open the ad links and fire click trackers. All events
 * reach the listener reflectively through its responseAXEvent method.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.command.HttpCommand;
import com.mitetix.admixerssp.common.nativeads.NativeAdAsset;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.common.nativeads.NativeMainAdView;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.support.ErrorReporter;
import com.mitetix.admixerssp.support.EventListener;
import com.mitetix.admixerssp.support.JSONUtils;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdNativeView extends RelativeLayout implements EventListener, View.OnClickListener, Command.OnCommandCompletedListener {

    private Context context;
    /**
     * Any object with a public responseAXEvent(Object, String, Integer, Object) method; while it
     * is null, events are dropped and ad results are ignored.
     */
    private Object listener;
    private NativeAdViewBinder viewBinder;
    /**
     * Maps each image URL to the ImageView it fills and is rebuilt on every render; two views
     * sharing a URL collapse into one entry, so loadImages counts completions per distinct URL.
     */
    private HashMap imageUrlViews;
    private NativeAdAsset asset;
    private VideoAdAsset videoAsset;
    private ViewGroup adLayout;
    private NativeAdLoader nativeAd;
    /**
     * Set after the first visible draw has fired the impression trackers, so later frames skip
     * them; nothing shown here resets it.
     */
    private boolean displayTracked;
    private AdConfig adConfig;
    /**
     * True when the main view was built for video; it is sent as the payload of onDisplayedAd.
     */
    private boolean videoShow;
    /**
     * Raw response text, attached to error reports so failures can be matched to the ad that
     * caused them.
     */
    private String assetJson;

    private TextView titleView;
    private TextView advertiserView;
    private Button ctaButton;
    public NativeMainAdView mainAdView;
    private TextView descriptionView;
    private ImageView iconView;
    private ImageView privacyIconView;

    public AXAdNativeView(Context context) {
        super(context);
    }

    /**
     * Completions of tracker and impression requests land here and are deliberately ignored.
     */
    @Override
    public void onComplete(Command cmd) {
    }

    /**
     * Native Ad를 종료합니다.
     */
    private void stopAd() {

        // Without a controller there is nothing to stop, so a second stop command does nothing.
        if (nativeAd == null) return;

        AdMixerLog.d("AdMixer NativeAd Stopping");

        nativeAd.stop();
        // Clearing the controller lets loadAd run again, and clearing the listener silences any
        // later callbacks, such as image loads still in flight.
        nativeAd = null;
        listener = null;

        this.removeAllViews();
        AdMixerLog.d("AdMixer NativeAd Stopped");
    }

    /**
     * Native Ad 정보를 가져옵니다.
     * @param context Native Context
     * @param adInfo Ad Info
     */
    private void loadAd(Context context, JSONObject adInfo) {

        // Only one load runs per instance until stopAd clears the controller.
        if (nativeAd != null) {
            AdMixerLog.d("AdMixer Native Already Loaded");
            return;
        }

        try {
            // The keys media_key, adunit_id, width and height are required, and a missing one
            // throws the JSONException handled below; nativeViewBinder must hold an actual
            // NativeAdViewBinder object placed into the JSONObject, not JSON data.
            adConfig = new AdConfig.AdConfigBuilder(
                    adInfo.getString("media_key"),
                    adInfo.getString("adunit_id"),
                    "native",
                    adInfo.getInt("width"),
                    adInfo.getInt("height"))
                    .withBinder((NativeAdViewBinder) adInfo.get("nativeViewBinder"))
                    .build();

            // Stored before the controller starts because rendering, HTTP commands and Glide all
            // read this field later.
            this.context = context;
            this.nativeAd = new NativeAdLoader(context, adConfig);
            this.nativeAd.setListener(this);

            // Width and height arrive in dp and are converted to pixels for the rectangle given to
            // the controller.
            int width = DisplayUtil.dpToPx(this.context, adInfo.getInt("width"));
            int height = DisplayUtil.dpToPx(this.context, adInfo.getInt("height"));

            Rect r = new Rect(0, 0, width, height);
            nativeAd.setAdRect(r);
            nativeAd.start();
        } catch (JSONException e) {
            // Local failures use error code 1 throughout this class, unlike server result codes,
            // which are passed through.
            AdMixerLog.d("AdMixer Native Load Failed : " + "errorCode - " + 1 + ", errorMsg : " + "Error Parsing Ad Info");
            ErrorReporter.report(this.getContext(), this.adConfig, "Error Message", e.getMessage());
            responseEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }


    //리스너에게 이벤트를 보낸다.
    void responseEvent(String event, int code, Object obj) {

        if (listener == null) {
            return;
        }

        try {
            // The lookup by name means the listener needs no shared interface; a missing method or
            // an exception thrown inside the listener is caught and printed, never propagated to
            // the caller.
            Method method = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            method.invoke(listener, this, event, code, obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Native Ad 서버로 부터 받은 응답 처리
     * @param code Ad 응답 결과 코드
     * @param obj Ad 정보
     */
    private void onAdResult(int code, Object obj) {

        // Results that arrive before setListener (command 1) are discarded entirely, so the
        // listener must be set before loading.
        if (listener == null) return;

        if (code == 0) {
            AdMixerLog.d("AdMixer nativeAd received ad");

            try {
                // The payload goes through String.valueOf, so a null payload becomes the text
                // "null" and then depends on how the parser handles it.
                assetJson = String.valueOf(obj);
                asset = JSONUtils.parseNativeAdAsset(assetJson);

                if (asset != null) {
                    // A video asset is parsed only when the native asset carries VAST text; if
                    // that parse fails, the VAST is cleared so renderAd falls back to the main
                    // image.
                    if (!TextUtils.isEmpty(asset.getVideoVAST())) {

                        videoAsset = JSONUtils.parseVideoAd(asset.getVideoVAST());

                        if (videoAsset == null) {
                            AdMixerLog.d("AdMixer Native Video VAST Empty");
                            asset.setVideoVAST(null);
                            ErrorReporter.report(this.getContext(), adConfig, "AdMixer Native Video VAST Empty", obj.toString());
                        } else {
                            // loadVideoVast renders once the wrapper chain is resolved.
                            loadVideoVast();
                            return;
                        }
                    }

                    renderAd();
                } else {
                    AdMixerLog.d("AdMixer nativeAd failed to receive ad");
                    ErrorReporter.report(this.getContext(), adConfig, "Native Asset parserError", String.valueOf(obj));
                    responseEvent("onFailedToReceiveAd", code, obj);
                }
            } catch (Exception e) {
                // Any runtime failure while parsing is reported with code 1 and the exception
                // message as payload.
                ErrorReporter.report(this.getContext(), adConfig, e.getMessage(), String.valueOf(obj));
                responseEvent("onFailedToReceiveAd", 1, e.getMessage());
            }

        } else {
            AdMixerLog.d("AdMixer nativeAd failed to receive ad");
            responseEvent("onFailedToReceiveAd", code, obj);
        }
    }

    /**
     * Follows a VAST wrapper chain. While the video asset has an ad tag URI, it fetches that URI,
     * parses the "data" field of the response body and calls itself again; once no URI remains, it
     * renders.
     */
    private void loadVideoVast() {
        if (!TextUtils.isEmpty(videoAsset.getVASTAdTagURI())) {
            HttpCommand httpCommand = new HttpCommand(context, cmd -> {

                try {
                    // The URI is cleared before parsing, so if the new parse yields null and the
                    // old asset is kept, the next pass finds no URI and renders instead of
                    // fetching the same URL again.
                    videoAsset.setVASTAdTagURI(null);
                    VideoAdAsset vAsset = JSONUtils.parseVideoAd(((AdResponse) cmd.getData()).getBody().getString("data"));
                    videoAsset = vAsset == null ? videoAsset : vAsset;

                    // A resolved asset with no media files fires its error trackers and removes
                    // the video from the native asset, which then renders with its main image.
                    if (videoAsset != null && videoAsset.getMediaFileList() == null) {
                        sendTrackers("error", videoAsset.getError());
                        AdMixerLog.d("AdMixer Native Video Load Failed : " + "errorCode - " + 1 + ", errorMsg : " + "VAST Error");
                        asset.setVideoVAST(null);
                        ErrorReporter.report(this.getContext(), adConfig, "VAST Error", assetJson);
                        renderAd();
                    } else {
                        this.loadVideoVast();
                    }
                } catch (JSONException e) {
                    ErrorReporter.report(this.getContext(), adConfig, e.getMessage(), assetJson);
                    renderAd();
                }

            });

            httpCommand.setUrl(videoAsset.getVASTAdTagURI());
            httpCommand.setTag(99);
            httpCommand.execute();
        } else {
            renderAd();
        }
    }

    /**
     * Sends one HttpCommand per non-empty URL and ignores a null list; completions go to
     * onComplete, which ignores them.
     */
    private void sendTrackers(String event, ArrayList<String> trackers) {

        if (trackers == null) return;

        for (int i = 0; i < trackers.size(); i++) {
            if (!TextUtils.isEmpty(trackers.get(i))) {
                HttpCommand httpCommand = new HttpCommand(context, this);
                httpCommand.setUrl(trackers.get(i));
                httpCommand.execute();
            }
        }
    }

    private void renderAd() {

        // The binder comes from the config built in loadAd, so rendering assumes a load has
        // already run; the layout is inflated without a parent and attached below.
        viewBinder = adConfig.getBinder();

        adLayout = (ViewGroup) View.inflate(context, viewBinder.getLayoutId(), null);

        if (adLayout != null) {
            try {
                imageUrlViews = new HashMap();

                // Any of these lookups may return null when the binder id is not in the layout;
                // each block below checks for null, so a layout may leave elements out.
                iconView = adLayout.findViewById(viewBinder.getIconImageId());
                titleView = adLayout.findViewById(viewBinder.getTitleId());
                advertiserView = adLayout.findViewById(viewBinder.getAdvertiserId());
                ctaButton = adLayout.findViewById(viewBinder.getCtaId());
                descriptionView = adLayout.findViewById(viewBinder.getDescriptionId());
                mainAdView = adLayout.findViewById(viewBinder.getMainViewId());

                // Created on every render but added to the layout only when the privacy data is
                // complete.
                privacyIconView = new ImageView(context);
                privacyIconView.setId(View.generateViewId());
                // Attached hidden; loadImages reveals it only after every registered image has
                // loaded.
                adLayout.setVisibility(View.GONE);
                this.removeAllViews();
                this.addView(adLayout);

                if (iconView != null){

                    if (!TextUtils.isEmpty(asset.getIconImage())) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setAdjustViewBounds(true);

                        // The icon is not loaded here; its URL is registered so loadImages can
                        // fetch it and count it toward completion.
                        imageUrlViews.put(asset.getIconImage(), iconView);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }

                }

                if (titleView != null) {
                    if (!TextUtils.isEmpty(asset.getTitle())) {
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(asset.getTitle());
                    } else {
                        titleView.setVisibility(View.GONE);
                    }
                }

                if (advertiserView != null) {
                    if (!TextUtils.isEmpty(asset.getAdvertiser())) {
                        advertiserView.setVisibility(View.VISIBLE);
                        advertiserView.setText(asset.getAdvertiser());
                    } else {
                        advertiserView.setText("");
                        advertiserView.setVisibility(View.GONE);
                    }
                }

                if (descriptionView != null) {
                    if (!TextUtils.isEmpty(asset.getDescription())) {
                        descriptionView.setVisibility(View.VISIBLE);
                        descriptionView.setText(asset.getDescription());
                    } else {
                        // An empty description falls back to the title, so the title can appear
                        // twice; the view is hidden only when both are empty.
                        if (!TextUtils.isEmpty(asset.getTitle())) {
                            descriptionView.setVisibility(View.VISIBLE);
                            descriptionView.setText(asset.getTitle());
                        } else {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                if (mainAdView != null) {
                    // Video takes precedence over the main image, and the video view receives the
                    // listener directly; for an image, the main view's inner ImageView is
                    // registered for loading.
                    if (!TextUtils.isEmpty(asset.getVideoVAST())) {/**Native에서 Video사용할때**/
                        mainAdView.createView(0, 0, videoAsset, listener);
                        mainAdView.setVisibility(View.VISIBLE);
                        videoShow = true;
                    } else if (!TextUtils.isEmpty(asset.getMainImage())) {
                        mainAdView.createView(0, 0, asset.getMainImage());
                        mainAdView.setVisibility(View.VISIBLE);
                        imageUrlViews.put(asset.getMainImage(), mainAdView.getImageView());
                    } else {
                        mainAdView.setVisibility(View.GONE);
                    }
                }

                if (ctaButton != null) {
                    if (!TextUtils.isEmpty(asset.getCta())) {
                        ctaButton.setText(asset.getCta());
                    } else {
                        // Fallback label used when the asset has no call-to-action text.
                        ctaButton.setText("더보기");
                    }
                    ctaButton.setOnClickListener(this);
                }

                // The privacy badge needs both imageurl and clickurl to be present and non-empty;
                // it is a 15 dp square pinned to the top-right corner, and tapping it opens
                // clickurl.
                if (asset.getPrivacy() != null && asset.getPrivacy().containsKey("imageurl") && asset.getPrivacy().containsKey("clickurl") && !TextUtils.isEmpty(asset.getPrivacy().get("imageurl")) && !TextUtils.isEmpty(asset.getPrivacy().get("clickurl"))) {
                    RelativeLayout.LayoutParams infoImgParam = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context, 15), DisplayUtil.dpToPx(context, 15));
                    infoImgParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    infoImgParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    privacyIconView.setLayoutParams(infoImgParam);
                    adLayout.addView(privacyIconView);

                    privacyIconView.setOnClickListener(view -> UrlOpener.openUrl(context, Objects.requireNonNull(asset.getPrivacy().get("clickurl"))));
                    imageUrlViews.put(asset.getPrivacy().get("imageurl"), privacyIconView);
                }

                // The whole layout and the CTA button both route taps to onClick.
                adLayout.setOnClickListener(this);

                loadImages();
            } catch (Exception e) {
                ErrorReporter.report(this.getContext(), adConfig, e.getMessage(), assetJson);
                responseEvent("onFailedToReceiveAd", 1, e.getMessage());
            }
        }
    }

    /**
     * Starts one Glide request per map entry and records each success in a local list; when the
     * list size equals the map size, the layout is shown and onReceivedAd is sent. For example,
     * icon, main image and privacy badge make three entries, and the third success reveals the ad.
     * A failure hides the layout and reports onFailedToReceiveAd, but the other requests keep
     * running.
     */
    private void loadImages() {

        ArrayList<String> loadedUrls = new ArrayList<>();
        Iterator iterator = imageUrlViews.keySet().iterator();

        while (iterator.hasNext()) {
            final String url = (String) iterator.next();
            ImageView imageView = (ImageView) imageUrlViews.get(url);

            if (imageView != null) {
                RequestOptions options = new RequestOptions();

                // Only the icon gets rounded corners; Glide's RoundedCorners radius is in pixels.
                if(iconView != null && imageView == iconView) {
                    options.transform(new RoundedCorners(30));//여기서 라운드 각을 지정해줍니다.
                }

                // Requests a 1200 by 1200 target size, which bounds the size Glide decodes.
                options.override(1200);

                if (!TextUtils.isEmpty(url)) {
                    Glide.with(context).load(url).listener(new RequestListener() {
                        public boolean onLoadFailed(GlideException e, Object o, Target target, boolean b) {
                            adLayout.setVisibility(GONE);
                            responseEvent("onFailedToReceiveAd", 1, Objects.requireNonNull(e).getMessage());
                            AdMixerLog.e("ImageLoadError");
                            return false;
                        }

                        // Returning false lets Glide still place the drawable into the view
                        // itself.
                        public boolean onLoaded(Drawable drawable, Object model, Target target, DataSource dataSource, boolean b) {

                            loadedUrls.add(url);

                            if (loadedUrls.size() == imageUrlViews.size()) {
                                adLayout.setVisibility(VISIBLE);
                                responseEvent("onReceivedAd", 0, null);
                            }

                            return false;
                        }

                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onLoaded((Drawable) resource, model, target, dataSource, isFirstResource);
                        }
                    }).apply(options).into(imageView);
                }
            }
        }

        // With no images, nothing will ever finish loading, so the layout is shown and reported at
        // once.
        if (imageUrlViews.size() == 0) {
            adLayout.setVisibility(VISIBLE);
            responseEvent("onReceivedAd", 0, null);
        }
    }


    /**
     * * SDK로 부터 Service Command를 처리한다.
     * @param cmd Command 명령어
     * @param obj1 추가 사항1
     * @param obj2 추가 사항2
     */
    public Object sendCommand(int cmd, Object obj1, Object obj2) {
        // Command codes: 1 sets the listener, 3 loads with obj1 as the Context and obj2 as the
        // JSONObject, 4 stops, and 6 returns the controller's response, or null without a
        // controller; any other code is ignored and returns null.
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
                if (nativeAd != null) {
                    return nativeAd.getResponse();
                }
                break;
            default:
                break;
        }
        return null;
    }

    void setListener(Object obj) {
        listener = obj;
    }

    /**
     * The request settings of the current load, for the main slot's video player; null before a
     * load.
     */
    public AXAdInfo getAdInfo() {
        if (adConfig == null) return null;
        return new AXAdInfo.Builder(adConfig.getMediaKey(), adConfig.getAdUnitId(), adConfig.getWidth(), adConfig.getHeight())
                .setAdViewBinder(adConfig.getBinder())
                .build();
    }

    @Override
    public void handleSingleEvent(int code, int message, int param2, Object paramObj) {
        // Only code 1, the ad result, is handled; message carries the result code, where 0 means
        // success.
        switch (code) {
            case 1:
                onAdResult(message, paramObj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Fires on the first draw after a layout exists while this view and the layout are visible
        // (the layout stays hidden until its images load); getVisibility checks only these views,
        // not their ancestors. A null tracker map is skipped silently, while an empty map is
        // reported as an error.
        if (!displayTracked && adLayout != null && this.getVisibility() == View.VISIBLE
                && adLayout.getVisibility() == View.VISIBLE) {
            if (asset.getEventTrackers() != null) {
                if (asset.getEventTrackers().size() == 0) {
                    ErrorReporter.report(this.getContext(), adConfig, "eventTrackers is empty", assetJson);
                } else {
                    Iterator iterator = asset.getEventTrackers().keySet().iterator();
                    while (iterator.hasNext()){
                        HttpCommand httpCommand = new HttpCommand(context, this);
                        httpCommand.setUrl(asset.getEventTrackers().get(iterator.next()));
                        httpCommand.setThreadPriority(5);
                        httpCommand.execute();
                    }
                }
            }

            responseEvent("onDisplayedAd", 0, videoShow);

            displayTracked = true;
        }

        super.dispatchDraw(canvas);
    }

    @Override
    public void onClick(View view) {
        // Opens every link value in turn, so linkClick reflects only the last URL opened; click
        // trackers fire regardless, but onClickedAd is sent only when that last open returned
        // true.
        boolean linkClick = false;
        if (asset.getLink() == null) {
        } else {
            Iterator iterator = asset.getLink().keySet().iterator();
            while (iterator.hasNext()) {
                linkClick = UrlOpener.openUrl(context, Objects.requireNonNull(asset.getLink().get(iterator.next())));
            }
        }

        if (asset.getClickTrackers() != null) {

            Iterator iterator = asset.getClickTrackers().keySet().iterator();
            while (iterator.hasNext()) {
                HttpCommand httpCommand = new HttpCommand(context, this);
                httpCommand.setUrl(asset.getClickTrackers().get(iterator.next()));
                httpCommand.setThreadPriority(5);
                httpCommand.execute();
            }
        }

        if (linkClick) {
            responseEvent("onClickedAd", 0, null);
        }
    }
}
