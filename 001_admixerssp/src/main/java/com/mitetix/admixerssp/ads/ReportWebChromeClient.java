package com.mitetix.admixerssp.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.di.ComponentRegistry;
import com.mitetix.admixerssp.support.ReportCapture;

import java.io.File;

/**
 * WebChromeClient for {@link ReportWebViewActivity}.
 *
 * <p>Mirrors page progress into the progress bar. On a file chooser request it
 * attaches the latest capture for the current {@code adUnitId} directly when one
 * exists in the report directory; otherwise it opens the system image picker.</p>
 */
public final class ReportWebChromeClient extends WebChromeClient {

    public final ReportWebViewActivity activity;
    public final ProgressBar progressBar;

    public ReportWebChromeClient(ReportWebViewActivity activity,
                                 ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Release a pending callback from an earlier chooser.
        if (activity.mFilePathCallback != null) {
            // WebView expects each callback to be answered once. Answering the earlier one with
            // null cancels it, so only one stays pending.
            activity.mFilePathCallback.onReceiveValue(null);
        }
        activity.mFilePathCallback = filePathCallback;

        // Auto-attach capture. If a screenshot for this adUnitId exists,
        // skip the system picker and deliver the captured file directly.
        if (activity.adUnitId != null) {
            ReportCapture capture = ComponentRegistry.getInstance().get(ReportCapture.class);
            // ReportCapture may be absent from the registry.
            String filename = capture != null ? capture.reportFileNames.get(activity.adUnitId) : null;
            // The stored name is attached only when isInsideReportDir accepts it for
            // cacheDir/admixer_report and the file exists there.
            if (filename != null
                    && ReportWebViewActivity.isInsideReportDir(new File(activity.getCacheDir(), "admixer_report"), new File(new File(activity.getCacheDir(), "admixer_report"), filename))
                    && new File(new File(activity.getCacheDir(), "admixer_report"), filename).exists()) {
                try {
                    Uri uri = Uri.fromFile(
                            new File(new File(activity.getCacheDir(), "admixer_report"), filename));
                    activity.mFilePathCallback.onReceiveValue(new Uri[]{uri});
                    // Cleared after delivery so a later chooser or activity result cannot answer
                    // the same callback again.
                    activity.mFilePathCallback = null;
                    return true;
                } catch (Exception e) {
                    // Fall through to the picker.
                    AdMixerLog.w("ReportWebView", "Failed to auto-attach capture: " + e.getMessage());
                }
            }
        }

        // Standard image chooser path.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // The pick comes back to the activity under request code 1001, and mFilePathCallback
            // stays set until then.
            activity.startActivityForResult(
                    Intent.createChooser(intent, "Select Image"),
                    ReportWebViewActivity.REQUEST_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            // With no picker, answering null releases the page's file input so it can be tried
            // again.
            if (activity.mFilePathCallback != null) {
                activity.mFilePathCallback.onReceiveValue(null);
            }
            activity.mFilePathCallback = null;
            Toast.makeText(activity, "No file picker available", Toast.LENGTH_SHORT).show();
        }
        // True even after the fallback, since the callback has already been answered.
        return true;
    }
}
