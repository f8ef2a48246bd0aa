package com.mitetix.admixerssp.common.core;

import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetix.admixerssp.common.AdMixerLog;

/**
 * WebView 클라이언트
 * 광고 로딩 상태 추적 및 WebView 이벤트 처리
 */
public final class AdWebViewClient extends WebViewClient
{
    /**
     * Shared state (webViews, clickUrl, errorReported) lives on the loader, so all views of one ad
     * report through it.
     */
    public final AdLoader loader;

    public AdWebViewClient(AdLoader loader)
    {
        this.loader = loader;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        // Entries are matched by identity. A view already at state 3 is skipped, so repeated
        // finish callbacks for one view are handled once.
        WebViewEntry entry = loader.webViews.stream().filter(e -> e.view == view).findFirst().orElse(null);
        if (entry == null || entry.state == 3)
            return;

        entry.state = 3;    // 로딩 완료

        entry.view.installTouchListener();

        // The fallback click URL is read from the page only while no click URL is known.
        if (TextUtils.isEmpty(loader.clickUrl))
        {
            loader.evaluateClickUrl(view, (String clickUrl) ->
            {
                if (!TextUtils.isEmpty(clickUrl))
                {
                    loader.clickUrl = clickUrl;
                    AdMixerLog.d("AXAdLoader", "[TRACE] Fallback click URL parsed: %s", clickUrl);
                }
            });
        }

        // 아직 결과를 보고하지 않은 경우: 실패한 WebView가 없을 때만 성공 이벤트 발송
        if (!loader.errorReported)
        {
            boolean anyFailed = loader.webViews.stream()
                .anyMatch(e -> e.state == 2);

            if (anyFailed)
                return;

            // The errorReported flag marks any result as reported, success included, so later page
            // finishes go straight to the beacon step; this one goes on to it after the report.
            loader.errorReported = true;
            if (loader.listener != null)
                loader.listener.handleSingleEvent(1, 0, 0, null);
        }

        // load-only가 아니고 전면이 아닐 때 SendBeacon 설정
        if(!loader.adInfo.isLoadOnly() && loader.adInfo.isInterstitial() == 0)
            view.loadUrl("javascript:Nas.setSendBeacon()");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        return handleUrlOverride((AdWebView) view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return handleUrlOverride((AdWebView) view, url);
    }

    /**
     * URL 가로채기 처리 — touched=true일 때만 클릭으로 처리
     */
    public boolean handleUrlOverride(AdWebView webView, String url)
    {
        // Only a navigation right after a touch counts as a click. Clearing the flag makes one touch
        // yield at most one click.
        if (webView.isTouched())
        {
            if (loader.listener != null)
                loader.listener.handleSingleEvent(2, 0, 0, url);

            webView.clearTouched();

            if (!TextUtils.isEmpty(loader.clickUrl))
                loader.loadUrl(loader.clickUrl);

            // Returning true cancels the WebView's own navigation; the loader loads the known
            // click URL instead.
            return true;
        }

        // Returning false lets the WebView load non-click navigations itself.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        WebViewEntry entry = loader.webViews.stream()
            .filter(e -> e.view == view)
            .findFirst().orElse(null);

        if (entry == null)
            return;

        if(entry.state == 3)    // 이미 처리된 WebView에서 발생한 에러는 무시
            return;

        // The error marks the entry done as well, so a later onPageFinished for this view returns
        // early.
        entry.state = 3;

        if(!loader.errorReported)
        {
            loader.errorReported = true;

            if(loader.listener != null)
                loader.listener.handleSingleEvent(1, 2, 0, "WebView Error: " + description);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        AdMixerLog.e("AXAdLoader",
                    "WebView renderer gone (crash=%b). Recovering gracefully.",
                    detail.didCrash());

        WebViewEntry entry = loader.webViews.stream()
                .filter(e -> e.view == view)
                .findFirst().orElse(null);

        if (entry != null)
        {
            entry.view = null;   // 더 이상 사용 X
            // The entry is removed so later callbacks for this dead view find nothing.
            loader.webViews.remove(entry);
        }

        if(!loader.errorReported)
        {
            loader.errorReported = true;
            if (loader.listener != null)
                loader.listener.handleSingleEvent(1, 2, 0, "WebView renderer crashed");
        }

        // Returning true tells Android that the renderer loss was handled; returning false would
        // end the app process.
        return true; // ★ fatal 아님 — 앱 안 죽음
    }
}
