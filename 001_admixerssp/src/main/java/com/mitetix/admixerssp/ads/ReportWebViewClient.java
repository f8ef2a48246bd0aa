package com.mitetix.admixerssp.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mitetix.admixerssp.common.AdMixerLog;

/**
 * WebViewClient for {@link ReportWebViewActivity}: shows the progress bar while a
 * page loads, logs load errors and hands non-http(s) URLs to the system.
 */
public final class ReportWebViewClient extends WebViewClient {

    public final ReportWebViewActivity activity;
    public final ProgressBar progressBar;

    public ReportWebViewClient(ReportWebViewActivity activity,
                               ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // WebResourceError.getDescription() needs API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AdMixerLog.w("ReportWebView", "Page load error: " + error.getDescription());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL is left to the WebView's default handling.
        if (url == null) return false;
        // Only https loads inside the WebView, where the bridge is exposed; plain http goes to the OS
        // below.
        if (url.startsWith("https://")) {
            return false;
        }
        // Every other scheme is delegated to the OS, falling back to the
        // store page of the intent's package when nothing resolves it.
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // Returning true still blocks the load, so an unparseable result never reaches the
            // WebView.
            if (intent == null) return true;
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector and requiring BROWSABLE means a URL cannot name
            // a specific component. Only activities that accept browser links can match.
            intent.setComponent(null);
            intent.setSelector(null);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                activity.startActivity(intent);
                return true;
            }
            String fallback = intent.getPackage();
            if (fallback != null) {
                // If no store app is installed, this throws ActivityNotFoundException, which the
                // catch below logs.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + fallback)));
                return true;
            }
        } catch (Exception e) {
            // Parse error or no Activity to handle it: log, don't crash.
            AdMixerLog.w("ReportWebView", "External scheme handling failed: " + e.getMessage());
        }
        // Non-http(s) URLs never load in the WebView, even when nothing handles them and the
        // intent names no package.
        return true;
    }
}
