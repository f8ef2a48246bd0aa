/*
 * Requests an HTML ad for a configured unit, wraps its markup in a sized page and renders it in
 * AdWebView instances, reporting outcomes to listeners through dispatchEvent. start builds the
 * request URL from config, adRect and device info and runs an HttpCommand tagged 4. Its callback
 * stores the JSON body, and handleResponse then creates a WebView entry, fires the impression URL
 * and loads the page. Each entry moves from Init to Loading to Loaded; the WebViewClient advances
 * these states and turns touch-driven navigations into click events. adRect must be set before a
 * response arrives, and stop cancels the request and tears down every WebView.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.command.HttpCommand;
import com.mitetix.admixerssp.support.CommandCallback;
import com.mitetix.admixerssp.support.CommonUtils;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.support.NetworkUtils;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

class WebAdLoader extends EventDispatcher {
    /**
     * Guards start and stop, so repeated calls are ignored until the flag flips.
     */
    private boolean started = false;
    /**
     * A private copy of the ad's pixel bounds; loadHtml reads its width and height directly, so it
     * must be non-null once a response arrives.
     */
    Rect adRect;
    Rect screenRect;
    /**
     * Holds the most recent HttpCommand, either the ad request or a tracking fetch; stop cancels
     * whichever is current.
     */
    private HttpCommand requestTask = null;
    /**
     * The ad request's completion callback. Commands hold their callback weakly, so it is kept
     * here for as long as the request runs.
     */
    private CommandCallback requestCallback;
    private JSONObject response;
    /**
     * Loaded is terminal: both onPageFinished and onReceivedError return early once an entry
     * reaches it.
     */
    enum LoadState { Init, Loading, Loaded }

    static class WebViewEntry {
        AdWebView webView;
        LoadState state;
    }

    private final Context context;
    /**
     * Kept in creation order; getWebView indexes into it and stop drains it from the front.
     */
    ArrayList<WebViewEntry> webViews = new ArrayList<>();
    AdConfig config;

    /**
     * Comes from the response's click_url, or from a link extracted from the loaded page when that
     * is empty; fetched on every touch click.
     */
    private String fallbackClickUrl; // onclick fallback
    private String clickUrl;
    /**
     * Becomes true after the first load outcome is dispatched, either success from checkAllLoaded
     * or the first WebView error, so only one outcome event fires.
     */
    private boolean allLoaded;

    public WebAdLoader(Context context, AdConfig config) {
        this.config = config;
        this.context = context;
    }

    /**
     * Status code 0 leads to rendering; any other code dispatches event 1 with code 1 and the
     * error message. A missing adm makes getString throw, and the catch dispatches the same
     * failure.
     */
    private void handleResponse() {
        if (((AdResponse) requestTask.getData()).getStatusCode() == 0) {
            try {
                String adm = getResponse().getString("adm");
                // optString yields an empty string when imp_url or click_url is absent, and
                // createWebView skips empty values.
                WebViewEntry entry = createWebView(getResponse().optString("imp_url"), getResponse().optString("click_url"));
                AdMixerLog.d("Initial HTML Loading");
                loadHtml(entry, adm);
            } catch (Throwable e) {
                e.printStackTrace();
                dispatchEvent(1, 1, 0, e.getMessage());
            }
        } else {
            dispatchEvent(1, 1, 0, ((AdResponse) requestTask.getData()).getErrorMsg());
        }
    }

    /**
     * The entry is registered before the client is attached, so findEntry can locate it from
     * callbacks. The impression URL is fetched here at creation, not when the page finishes.
     */
    private WebViewEntry createWebView(String impUrl, String clickUrl) {
        WebViewEntry entry = new WebViewEntry();
        webViews.add(entry);
        entry.state = LoadState.Init;

        AdWebView webView = new AdWebView(context);
        entry.webView = webView;

        if (!TextUtils.isEmpty(impUrl))
            fetchUrl(impUrl);

        if (!TextUtils.isEmpty(clickUrl)) {
            this.fallbackClickUrl = clickUrl;
            setClickUrl(clickUrl);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewEntry entry = findEntry(view);
                // Because of this guard, the body runs once per entry even if the WebView reports
                // several finished loads.
                if (entry.state == LoadState.Loaded) return;
                entry.state = LoadState.Loaded;

                // The touch listener is installed only after the page loads, so isTouched can be
                // true only for taps on a finished page.
                entry.webView.installTouchListener();

                // 클릭 URL 없는 경우에만 fallback 시도
                if (TextUtils.isEmpty(getFallbackClickUrl())) {
                    // The script result arrives asynchronously after this callback returns and
                    // simply overwrites the field.
                    extractFallbackUrl(view, fallback -> {
                        if (!TextUtils.isEmpty(fallback)) {
                            fallbackClickUrl = fallback;
                            AdMixerLog.d("Extracted fallback click URL: " + fallback);
                        }
                    });
                }

                // While no outcome has been dispatched, the entry's finish triggers
                // checkAllLoaded. An entry that finishes after that point gets enableSendBeacon
                // instead, but only when not fullscreen.
                if (!allLoaded)
                    checkAllLoaded();
                else if (config.getFullscreen() == 0)
                    enableSendBeacon(view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Marks the entry Loaded, then dispatches event 1 with code 2 unless an outcome
                // was already sent.
                WebViewEntry entry = findEntry(view);
                if (entry.state == LoadState.Loaded) return;
                entry.state = LoadState.Loaded;

                if (!allLoaded) {
                    allLoaded = true;
                    dispatchEvent(1, 2, 0, "WebView Error");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                AdWebView adView = (AdWebView) view;
                // Only navigations that follow a user touch become clicks. The URL is recorded and
                // sent with event 2, and the touch flag is cleared so later script redirects are
                // not counted. Returning true keeps the WebView on the ad page.
                if (adView.isTouched()) {
                    setClickUrl(request.getUrl().toString());
                    dispatchEvent(2, 0, 0, request.getUrl().toString());
                    adView.clearTouched();

                    // fallback 클릭 URL이 있으면 추적
                    if (!TextUtils.isEmpty(fallbackClickUrl))
                        fetchUrl(fallbackClickUrl);

                    // 명시적 클릭 URL도 추적
                    if (!TextUtils.isEmpty(clickUrl))
                        fetchUrl(clickUrl);

                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // String overload: it dispatches the same click event but sends no tracking fetches.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdWebView adView = (AdWebView) view;
                if (adView.isTouched()) {
                    setClickUrl(url);
                    dispatchEvent(2, 0, 0, url);
                    adView.clearTouched();

                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        return entry;
    }

    private void setClickUrl(String url) {
        clickUrl = url;
    }

    /**
     * Fire-and-forget request whose completion result is ignored; it replaces requestTask, so stop
     * can cancel only the latest one.
     */
    private void fetchUrl(String url) {
        requestTask = new HttpCommand(context, result -> { });
        requestTask.setUrl(url);
        requestTask.setThreadPriority(Thread.NORM_PRIORITY);
        requestTask.execute();
    }

    /**
     * Both branches scale adRect by computeScale and convert the result to dp for the page's
     * Device object. For example, 960×1440 px at scale 1.125 gives 1080×1620 px, which at density
     * 3 is 360×540. Fullscreen 1 rounds, centres the ad on a black full-height body. Other values
     * truncate and clip it inside a fixed-size white #adWrapper.
     */
    private void loadHtml(WebViewEntry entry, String adm) {
        AdMixerLog.d(adm);
        String html;

        if (config.getFullscreen() == 1) {
            int width = adRect.width();
            int height = adRect.height();

            float scale = computeScale();
            float scaledWidth = DisplayUtil.DPFromPixel(context, Math.round(width * scale));
            float scaledHeight = DisplayUtil.DPFromPixel(context, Math.round(height * scale));

            html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
                    "<style>html, body { margin:0; padding:0; width:100%; height:100%; display:flex; " +
                    "justify-content:center; align-items:center; background-color:black; }</style>" +
                    "<script type=\"text/javascript\">Device = {}; Device.width = " + scaledWidth +
                    "; Device.height = " + scaledHeight + ";</script></head><body>" +
                    adm + "</body></html>";
        } else {
            int width = adRect.width();
            int height = adRect.height();

            float scale = computeScale();
            int scaledViewportWidth = (int) (width * scale);
            int scaledViewportHeight = (int) (height * scale);

            float cssWidth = DisplayUtil.DPFromPixel(context, scaledViewportWidth);
            float cssHeight = DisplayUtil.DPFromPixel(context, scaledViewportHeight);

            html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
                    "<style>body { margin:0; padding:0; display:flex; justify-content:center; align-items:center; background:white; }" +
                    "#adWrapper { width:" + (int) cssWidth + "px; height:" + (int) cssHeight + "px; overflow:hidden; display:flex; justify-content:center; align-items:center; }" +
                    "</style><script type=\"text/javascript\">Device = { width:" + cssWidth + ", height:" + cssHeight + " };</script></head><body>" +
                    "<div id=\"adWrapper\">" + adm + "</div>" +
                    "</body></html>";
        }

        // Set just before loading so checkAllLoaded waits for this entry; Init entries never block
        // it.
        entry.state = LoadState.Loading;
        entry.webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
    }

    /**
     * Compares by identity and returns null when no entry holds the view.
     */
    private WebViewEntry findEntry(WebView view) {
        for (int i = 0; i < webViews.size(); i++) {
            WebViewEntry entry = webViews.get(i);
            if (entry.webView == view)
                return entry;
        }
        return null;
    }

    /**
     * Only entries still in Loading block completion; once none do, the two-argument success event
     * 1 is dispatched.
     */
    private void checkAllLoaded() {
        for(int i = 0, n=webViews.size(); i<n; i++) {
            WebViewEntry entry = webViews.get(i);
            if (entry.state == LoadState.Loading)
                return;
        }
        allLoaded = true;
        dispatchEvent(1, 0);
    }

    // fallback 추출
    private void extractFallbackUrl(WebView view, Consumer<String> callback) {
        String js = "(function(){" +
                "  var a=document.querySelector('a[href]');" +
                "  if(a&&a.href) return a.href;" +
                "  var nodes=document.querySelectorAll('[onclick]');" +
                "  var re1=/new\\s*Image\\s*\\(\\)\\s*\\.\\s*src\\s*=\\s*['\\\"]([^'\\\"]+)['\\\"]/i;" +
                "  var re2=/location\\s*\\.\\s*href\\s*=\\s*['\\\"]([^'\\\"]+)['\\\"]/i;" +
                "  var re3=/window\\s*\\.\\s*open\\(\\s*['\\\"]([^'\\\"]+)['\\\"]/i;" +
                "  for(var i=0;i<nodes.length;i++){" +
                "    var s=nodes[i].getAttribute('onclick')||'';" +
                "    var m=s.match(re1)||s.match(re2)||s.match(re3);" +
                "    if(m&&m[1]) return m[1];" +
                "  }" +
                "  return '';" +
                "})();";

        view.evaluateJavascript(js, value -> {
            if (value == null) return;
            String cleaned = value.replaceAll("^\"|\"$", "");
            if (!cleaned.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                callback.accept(cleaned);
            }
        });
    }

    /**
     * With fullscreen 0 the rect is enlarged to at least the configured dp size, keeping left and top.
     * For example, a width of 320 at density 3 needs 960 px, so a 600 px-wide rect becomes left to
     * left+960.
     */
    public void setAdRect(Rect rc) {
        if (rc == null) {
            adRect = null;
            return;
        }
        adRect = new Rect(rc);
        if (config.getFullscreen() == 0) {
            int adWidth = DisplayUtil.PixelFromDP(context, config.getWidth());
            int adHeight = DisplayUtil.PixelFromDP(context, config.getHeight());
            if (adRect.width() < adWidth)
                adRect.set(adRect.left, adRect.top, adRect.left + adWidth, adRect.bottom);
            if (adRect.height() < adHeight)
                adRect.set(adRect.left, adRect.top, adRect.right, adRect.top + adHeight);
        }
    }

    public void setScreenRect(Rect rc) {
        if (rc == null) {
            screenRect = null;
            return;
        }
        // Copied, so later changes to the caller's Rect do not affect scaling.
        screenRect = new Rect(rc);
    }

    /**
     * Uses HADS_URL when config has extra, otherwise ADS_URL. A non-empty adaptor other than
     * "AdMixer" returns early unless extra is set, and the listed names always return. In those
     * cases started stays false, so a later call runs the checks again. An empty adaptor
     * dispatches event 1002 with code 1 but still sends the request.
     */
    public void start() {
        if (started)
            return;

        String adaptor = AdMixer.getInstance().getAdapterName();
        AdRequestUrl.Builder builder;

        if (!TextUtils.isEmpty(config.getExtra())) {
            builder = new AdRequestUrl.Builder(Constants.hadsUrl, config.getMediaKey(), config.getAdUnitId());
        } else {
            builder = new AdRequestUrl.Builder(Constants.adsUrl, config.getMediaKey(), config.getAdUnitId());
        }

        if (!TextUtils.isEmpty(adaptor)){
            if (!adaptor.equals("AdMixer") && TextUtils.isEmpty(config.getExtra())) {
                return;
            }

            if (adaptor.equals("AdManager")) {
                return;
            }

            if (adaptor.equals("KaKao Adfit") || adaptor.equals("MobWith")
                    || adaptor.equals("AppLovin") || adaptor.equals("Pangle") || adaptor.equals("UnityAds")) {
                return;
            }
        } else {
            dispatchEvent(1002, 1, 0, "Not found Adaptor");
        }
        started = true;

        //params
        builder.setAdFormat(config.getFormat())
                .setFullscreen(config.getFullscreen())
                .setNetwork(NetworkUtils.getNetworkType(context));

        // The ad type is sent only when fullscreen is 1.
        if (config.getFullscreen() == 1) {
            builder.setAdType(config.getAdType());
        }

        // Size is sent in dp, truncated toward zero; it is omitted when no rect was set.
        if (adRect != null) {
            builder.setWidth((int) DisplayUtil.DPFromPixel(context, adRect.width()))
                    .setHeight((int) DisplayUtil.DPFromPixel(context, adRect.height()));
        }

        //device_info
        builder.setCarrier(CommonUtils.getOperatorName(context));
        builder.setBundle(CommonUtils.getBundle(context));

        // Acts only on tag 4, which is set below. The body is stored before handleResponse reads
        // it through getResponse.
        requestCallback = result -> {
            if (result.getTag() == 4) {
                this.response = ((AdResponse) result.getData()).getBody();
                handleResponse();
            }
        };
        requestTask = new HttpCommand(context, requestCallback);

        requestTask.setUrl(builder.build().toUrl());
        requestTask.setTag(4);
        requestTask.execute();

    }

    /**
     * Blanks each WebView and detaches its client so callbacks no longer reach this loader.
     * Clearing the listener stops further events. After this, getWebView has no entries to index.
     */
    public void stop() {
        if (!started)
            return;

        AdMixerLog.d("AdMixer Stop Request");
        started = false;

        if (requestTask!=null) {
            requestTask.cancel();
            requestTask = null;
        }

        while(webViews.size() > 0) {
            WebViewEntry entry = webViews.get(0);
            webViews.remove(0);
            entry.webView.loadUrl("about:blank");
            entry.webView.stopLoading();
            entry.webView.setWebViewClient(null);
            entry.webView = null;
        }

        AdMixerLog.d("Request Stopped");
        this.listener = null;
    }

    public JSONObject getResponse() {
        return response;
    }

    /**
     * If keepHtml is set and the entry is still Init, the stored adm is loaded now. Entries
     * created by handleResponse are already Loading, so they are returned as they are.
     */
    public WebView getWebView(int index, boolean keepHtml) {
        WebViewEntry entry = webViews.get(index);
        if (keepHtml && entry.state == LoadState.Init) {
            try {
                loadHtml(entry, getResponse().getString("adm"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return entry.webView;
    }

    public String getFallbackClickUrl() {
        return fallbackClickUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * Runs Nas.setSendBeacon() in the page through a javascript: URL, so the ad markup must define
     * Nas.
     */
    protected void enableSendBeacon(WebView view) {
        view.loadUrl("javascript:Nas.setSendBeacon()");
    }

    // 스케일 계산
    public float computeScale() {
        Rect adRect = this.adRect, screenRect = this.screenRect;
        if (adRect == null) {
            int adWidth = DisplayUtil.PixelFromDP(context, config.getWidth());
            int adHeight = DisplayUtil.PixelFromDP(context, config.getHeight());
            adRect = new Rect(0, 0, Math.max(1,adWidth), Math.max(1, adHeight));
        }
        if (screenRect == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenRect = new Rect(0, 0, Math.max(1, dm.widthPixels), Math.max(1, dm.heightPixels));
        }

        int adWidth = adRect.width(), adHeight = adRect.height();
        if (adWidth <= 0 || adHeight <= 0 || screenRect.width() <= 0 || screenRect.height() <= 0)
            return 1.0f;

        float adRatio = adWidth*1.0f/adHeight;
        float screenRatio = screenRect.width()*1.0f/screenRect.height();

        float scale = adRatio > screenRatio ? screenRect.width()*1.0f/adWidth :
                screenRect.height()*1.0f/adHeight;

        // 팝업형 광고는 0.85배로 축소
        if (config != null && config.getAdType() != null && config.getAdType().equals(AdConfig.AdType.Popup)) {
            // For popups, 3.375 becomes 2.86875.
            scale = (float) (scale * 0.85);
        }

        return scale;
    }
}
