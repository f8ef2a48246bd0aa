package com.mitetix.admixerssp.ads;

import android.webkit.JavascriptInterface;

import com.mitetix.admixerssp.di.ComponentRegistry;
import com.mitetix.admixerssp.support.ReportCapture;

/**
 * JavaScript bridge that lets a report page in the WebView read the latest
 * captured screenshot for one ad unit.
 *
 * <p>{@code ReportCapture} is looked up from {@link ComponentRegistry} on every
 * call rather than cached.</p>
 *
 * @see ReportWebViewActivity
 * @see com.mitetix.admixerssp.support.ReportCapture
 */
public final class CaptureJsBridge {

    public final String adUnitId;

    public CaptureJsBridge(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Returns the file name of the latest capture for this ad unit, or {@code null}. */
    @JavascriptInterface
    public String getLatestFileName() {
        // JavascriptInterface methods run on a WebView background thread, not the UI thread.
        ReportCapture capture = ComponentRegistry.getInstance().get(ReportCapture.class);
        // JS gets null when no ReportCapture is registered or the bridge has no ad unit.
        if (capture == null || adUnitId == null) return null;
        return capture.reportFileNames.get(adUnitId);
    }

    /** Returns whether a capture is recorded for this ad unit. */
    @JavascriptInterface
    public boolean hasLatestCapture() {
        ReportCapture capture = ComponentRegistry.getInstance().get(ReportCapture.class);
        // True only when a file name is recorded; this does not check that the file is on disk.
        return capture != null && adUnitId != null && capture.reportFileNames.get(adUnitId) != null;
    }

    /**
     * Returns the latest capture for this ad unit as a Base64 string, or
     * {@code null} when none is available.
     */
    @JavascriptInterface
    public String getLatestCaptureBase64() {
        ReportCapture capture = ComponentRegistry.getInstance().get(ReportCapture.class);
        // Returns null without reading when capture or adUnitId is missing.
        return capture != null && adUnitId != null ? capture.readCaptureAsBase64(adUnitId) : null;
    }
}
