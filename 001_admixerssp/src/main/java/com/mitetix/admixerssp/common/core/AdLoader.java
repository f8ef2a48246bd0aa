/*
 * Loads one ad for an ad unit and renders it in a WebView. requestAd builds the request URL from
 * AXAdInfo, device and consent data, then sends it through an HttpRequestCommand tagged 4, whose
 * result reaches handleCommand through commandCallback. On a success response, handleCommand keeps
 * the JSON, adds an AdWebView entry and passes the ad's adm markup to renderAdHtml, which wraps it
 * in a page that scales the ad to fit. getAdView hands out the first WebView, rendering it first
 * if still pending, and release cancels the request and destroys the WebViews. Outcomes reach the
 * inherited listener through handleSingleEvent.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.support.AdResponse;
import com.mitetix.admixerssp.support.CommandCallback;
import com.mitetix.admixerssp.support.CommonUtils;
import com.mitetix.admixerssp.support.EventHolder;
import com.mitetix.admixerssp.support.HttpRequestCommand;
import com.mitetix.admixerssp.support.NetworkUtils;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class AdLoader extends EventHolder {
    private static final String TAG = "AXAdLoader";
    public final Context context;
    public final AXAdInfo adInfo;
    public boolean loaded = false;
    /**
     * Set by requestAd and cleared in this class only by release, so while it is true a second
     * requestAd call does nothing.
     */
    public boolean requesting = false;
    public HttpRequestCommand htmlTask = null;
    /**
     * Body of the last tag-4 AdResponse, stored even when that response carries an error code;
     * renderAdHtml and getAdView read adm and ext_color from it.
     */
    public JSONObject adJson;
    public String clickUrl;
    public String impUrl;
    /**
     * One entry is appended per successful response; getAdView only uses index 0 and release
     * empties the list.
     */
    public final ArrayList<WebViewEntry> webViews = new ArrayList<>();
    /** Set once the impression URL has been fired for a shown ad. */
    public boolean impressionFired;
    /**
     * One-shot guard so a parse or render failure sends event (1, 2) to the listener at most once
     * per loader.
     */
    public boolean errorReported;
    /**
     * When set, its pixel size is converted to dp and sent as the requested width and height.
     */
    public Rect adRect;
    /**
     * Sent as a request parameter only when above 0.
     */
    public int requestIndex = 0;
    public String extraParam = "";

    public AdLoader(Context context, AXAdInfo adInfo) {
        this.adInfo = adInfo;
        // The application context is kept rather than the caller's, and the WebViews created later
        // are built with it too.
        this.context = context.getApplicationContext();
    }

    /**
     * Passed to every ad request command so responses land in handleCommand.
     */
    public final CommandCallback commandCallback = this::handleCommand;

    // Builds and sends the ad request
    public final void requestAd() {
        if (requesting) {
            return;
        }
        var adapter = AdMixer.getInstance().getAdapterName();
        // With no adapter name the listener gets event 1002 and no request is made.
        if (TextUtils.isEmpty(adapter)) {
            if (listener != null) {
                listener.handleSingleEvent(1002, 1, 0, "No Adapter Found");
            }
            return;
        }
        // When no house id is set and the adapter is one of the listed networks, requestAd returns
        // without a request and requesting stays false; AdMixer and unlisted adapters go on to
        // request.
        boolean isSupportedNetwork = TextUtils.isEmpty(adInfo.getHouse()) &&
                                     ("GoogleAdManager".equals(adapter) ||
                                      "AdFit".equals(adapter) ||
                                       "MobWith".equals(adapter) ||
                                       "AppLovin".equals(adapter) ||
                                       "Pangle".equals(adapter) ||
                                       "UnityAds".equals(adapter));
        if ((!"AdMixer".equals(adapter)) &&
            isSupportedNetwork) {
            return;
        }
        // A house id switches the endpoint to Constants.hadsUrl.
        String url = TextUtils.isEmpty(adInfo.getHouse()) ? Constants.adsUrl : Constants.hadsUrl;
        AdRequestUrlParams params = new AdRequestUrlParams(url, adInfo.getMediaKey(), adInfo.getAdUnitId());
        // Marked before the network call so calls made while it is in flight are ignored.
        requesting = true;
        AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        params.adFormat = "banner";
        params.fullscreen = adInfo.isInterstitial();
        params.network = NetworkUtils.getNetworkType(context);
        params.adapterVersion = AdMixer.getInstance().getAdapterVersionString();
        params.videoType = adInfo.getVideoType();
        params.videoPlacement = adInfo.getVideoPlacement();
        if (requestIndex > 0) {
            params.requestIndex = String.valueOf(requestIndex);
        }
        if (!extraParam.isEmpty()) {
            params.extraParam = extraParam;
        }
        // Reads the IAB TCF consent string from the default preferences file (package name plus
        // "_preferences"). A missing or empty value leaves tcfConsent unset, and any exception is
        // only logged so the request still goes out.
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String tcString = prefs.getString("IABTCF_TCString", null);

            if (!TextUtils.isEmpty(tcString)) {
                params.tcfConsent = tcString;
            }
        } catch (Exception e) {
            AdMixerLog.w(TAG, "TCF consent read failed: %s", e.getMessage());
        }
        if (adInfo.isInterstitial() == 1) {
            params.interstitialType = adInfo.getInterstitialAdType();
        }
        if (adRect != null) {
            params.width = Math.round(DisplayUtil.DPFromPixel(context, adRect.width()));
            params.height = Math.round(DisplayUtil.DPFromPixel(context, adRect.height()));
        }
        params.carrier = CommonUtils.getOperatorName(context);
        params.packageName = context != null ? context.getPackageName() : "";
        AdMixerLog.d(TAG, "[ACTION] Starting Ad Request for unit: %s", adInfo.getAdUnitId());
        // Tag 4 is the value handleCommand checks to recognise this response.
        htmlTask = new HttpRequestCommand(context, commandCallback);
        htmlTask.setUrl(new AdRequestUrl(params).buildUrl());
        htmlTask.setTag(4);
        htmlTask.execute();
    }

    // Cancel all in-flight work but keep the AdLoader usable for later calls
    public final void release() {
        // Does nothing unless a request is marked in flight.
        if (!requesting) return;

        AdMixerLog.d(TAG, "[ACTION] Stopping current request and cleaning up WebViews.");

        // Cancel any pending HTTP request
        requesting = false;
        if (htmlTask != null) {
            htmlTask.cancel();
            htmlTask = null;
        }

        // Destroy all WebViews
        while (!webViews.isEmpty()) {
            WebViewEntry entry = webViews.remove(0);
            if (entry.view != null) {
                try {
                    entry.view.stopLoading();
                    if (entry.view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) entry.view.getParent()).removeView(entry.view);
                    }
                    entry.view.setWebViewClient(null);
                    entry.view.setWebChromeClient(null);
                    entry.view.destroy();
                } catch (Exception ex) {
                    AdMixerLog.w(TAG, "Error destroying WebView: %s", ex.getMessage());
                }
                entry.view = null;
            }
        }
        // Disconnect the callback so a stale listener is never notified.
        this.listener = null;
    }

    /**
     * Returns null when no entry exists. State 1 means created but not yet rendered; rendering
     * sets state 2, so later calls return the same view without reloading. A render failure is
     * reported once, and the view is still returned.
     */
    public final AdWebView getAdView() {
        if (webViews.size() <= 0) {
            return null;
        }

        WebViewEntry firstEntry = webViews.get(0);
        if (firstEntry.state == 1) {
            try {
                String adm = adJson.getString("adm");
                renderAdHtml(firstEntry, adm);
            } catch(Throwable t) {
                AdMixerLog.e(TAG, "HTML Loading Error", t);
                if (!errorReported) {
                    errorReported = true;
                    if (listener != null) {
                        listener.handleSingleEvent(1, 2, 0, t.getMessage());
                    }
                }
            }
        }
        return firstEntry.view;
    }

    public final void loadUrl(String url) {
        // Sends a one-off request with request mode 1; the response is discarded and nothing is
        // reported back.
        HttpRequestCommand command = new HttpRequestCommand(context, command2 -> {
            // Response is ignored
        });
        command.setUrl(url);
        command.setRequestMode(1);
        command.execute();
    }

    public final void renderAdHtml(WebViewEntry entry, String adm) {
        // Example: ext_color "ff0000" becomes "#ff0000", "#00ff00" stays as is, and an absent
        // value gives "transparent", which an interstitial then replaces with black.
        String extColor = adJson.optString("ext_color");
        String cssColor = "transparent";
        if (!TextUtils.isEmpty(extColor)) {
            cssColor = extColor.startsWith("#") ? extColor : "#" + extColor;
        }

        int safeWidth  = adInfo.getWidth();
        int safeHeight = adInfo.getHeight();

        // The wrapper is fixed to the ad unit's width and height in px and centred, and it scales
        // from its top centre.
        String style =
                "<style>" +
                        "html,body{" +
                        "margin:0;padding:0;width:100%;height:100%;" +
                        "background-color:" + ((adInfo.isInterstitial() == 1 && "transparent".equals(cssColor)) ? "black"
                                : cssColor) + ";" +
                        "overflow:hidden;" +
                        "}" +
                        "table{width:100%;height:100%;border-collapse:collapse;border:0;}" +
                        "#adWrapper{" +
                        "width:" + safeWidth + "px;" +
                        "height:" + safeHeight + "px;" +
                        "margin:0 auto;" +
                        "display:block;" +
                        "transform-origin:top center;" +
                        "}" +
                        "#adWrapper iframe,#adWrapper img{" +
                        "width:100%;height:100%;border:0;" +
                        "}" +
                        "</style>";

        // adjust() scales the wrapper by min(viewport/content) per axis. For a 320x50 ad in a
        // 360x100 viewport, s = min(1.125, 2) = 1.125. Sizes of 1 or less fall back to the ad
        // size, and a non-finite or non-positive scale becomes 1. A MutationObserver reruns it 80
        // ms after the last change inside the wrapper, and resize and load rerun it too.
        String script =
                "<script>" +
                        "var adW=" + safeWidth + ",adH=" + safeHeight + ";" +

                        "function adjust(){" +
                        "  var el=document.getElementById('adWrapper');if(!el)return;" +
                        "  var vw=window.innerWidth>1?window.innerWidth:adW;" +
                        "  var vh=window.innerHeight>1?window.innerHeight:adH;" +
                        "  var cw=el.scrollWidth>1?el.scrollWidth:adW;" +
                        "  var ch=el.scrollHeight>1?el.scrollHeight:adH;" +
                        "  var s=Math.min(vw/cw,vh/ch);" +
                        "  if(!isFinite(s)||s<=0)s=1;" +
                        "  el.style.transform='scale('+s+')';" +
                        "el.style.webkitTransform='scale('+s+')';" +
                        "}" +

                        "var _axTimer=null;" +
                        "(function(){" +
                        "  if(!window.MutationObserver)return;" +
                        "  var obs=new MutationObserver(function(){clearTimeout(_axTimer);_axTimer=setTimeout(adjust,80);});" +
                        "  document.addEventListener('DOMContentLoaded',function(){" +
                        "    var w=document.getElementById('adWrapper');" +
                        "    if(w)obs.observe(w,{childList:true,subtree:true,attributes:true});" +
                        "  });" +
                        "})();" +

                        "window.addEventListener('resize',adjust);" +
                        "window.addEventListener('load',adjust);" +
                        "Device={width:" + safeWidth + ",height:" + safeHeight + "};" +
                        "</script>";

        String wrapped =
                "<html><head>" +
                        "<meta name='viewport' content='width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no'>" +
                        style + script +
                        "</head><body>" +
                        "<table border='0' cellpadding='0' cellspacing='0'>" +
                        "<tr><td align='center' valign='middle'>" +
                        "<div id='adWrapper'>" + adm + "</div>" +
                        "</td></tr></table>" +
                        "<script>adjust();</script>" +
                        "</body></html>";

        // Marks the entry rendered so getAdView will not load it again.
        entry.state = 2;

        entry.view.getSettings().setUseWideViewPort(true);
        entry.view.getSettings().setLoadWithOverviewMode(true);
        entry.view.setInitialScale(0);

        // The page is loaded from a string with a fixed https base URL, so relative URLs in the ad
        // markup resolve against it.
        entry.view.loadDataWithBaseURL("https://ads.example/",
                wrapped, "text/html", "UTF-8", null);

    }

    public final void handleCommand(Command command) {
        if (command.getTag() == 4) {
            if (command.getData() instanceof AdResponse) {
                adJson = ((AdResponse) command.getData()).body;
            }

            // Success needs an AdResponse with errorCode 0. Any other data counts as -1 and goes
            // to the error branch, which sends event (1, 1) on every failure.
            if ((command.getData() instanceof AdResponse ? ((AdResponse) command.getData()).errorCode : -1) == 0) {
                try {
                    String adm = adJson.getString("adm");
                    impUrl = adJson.optString("imp_url");

                    String clkUrl = adJson.optString("click_url");
                    // The entry is added with state 1 before rendering, and renderAdHtml moves it
                    // to 2.
                    WebViewEntry didLoadEntry = new WebViewEntry();
                    webViews.add(didLoadEntry);
                    didLoadEntry.state = 1;
                    AdWebView adWebView = new AdWebView(context);
                    didLoadEntry.view = adWebView;
                    // An empty click_url keeps the previously stored clickUrl.
                    if (!TextUtils.isEmpty(clkUrl)) {
                        clickUrl = clkUrl;
                    }

                    adWebView.setWebViewClient(new AdWebViewClient(this));
                    AdMixerLog.d(TAG, "[STEP-TRACE] Initial HTML Loading started.");
                    renderAdHtml(didLoadEntry, adm);
                } catch (Throwable t) {
                    AdMixerLog.e(TAG, "handleRequestAd parse error", t);
                    if (!errorReported) {
                        errorReported = true;
                        if (listener != null) {
                            listener.handleSingleEvent(1, 2, 0, t.getMessage());
                        }
                    }
                }
            } else {
                String errorMsg = "Unknown Error";
                if (command.getData() instanceof AdResponse) {
                    errorMsg = ((AdResponse) command.getData()).errorMsg;
                }
                if (listener != null) {
                    listener.handleSingleEvent(1, 1, 0, errorMsg);
                }
            }
        }
    }

    /**
     * Looks in the page for a click target: first the href of the first link, otherwise the first
     * URL found in an onclick attribute after new Image src=, location.href= or window.open(.
     */
    public static void evaluateClickUrl(WebView webView, Consumer<String> onResult) {
        String js =
            "(function(){" +
            "var a=document.querySelector('a[href]');" +
            "if(a&&a.href)return a.href;" +
            "var nodes=document.querySelectorAll('[onclick]');" +
            "var re=/new\\s*Image.*src\\s*=\\s*['\\\"]([^'\\\"]+)['\\\"]|" +
            "location\\.href\\s*=\\s*['\\\"]([^'\\\"]+)['\\\"]|" +
            "window\\.open\\(['\\\"]([^'\\\"]+)['\\\"]/i;" +
            "for(var i=0;i<nodes.length;i++){" +
            "var m=(nodes[i].getAttribute('onclick')||'').match(re);" +
            "if(m&&(m[1]||m[2]||m[3])) return m[1]||m[2]||m[3];" +
            "}" +
            "return '';" +
            "})();";
        webView.evaluateJavascript(js, result -> {
            if (result == null) return;
            String url = result.replaceAll("^\"|\"$", "");
            if (!url.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) onResult.accept(url);
        });
    }
}
