/*
 * Shows a report page for an ad unit in a full-screen WebView with a close button, and loads only
 * URLs whose scheme is https in any letter case. It finishes at once when no URL is given or the
 * scheme is not https. The ad unit ID and URL come from the launching Intent, or from the
 * saved-state bundle after recreation, and onSaveInstanceState writes them back. The page gets
 * JavaScript, DOM storage and a bridge named AdMixerReport, while file and content access are off
 * and mixed content is blocked. onDestroy answers any pending file-chooser callback and tears down
 * the WebView.
 */
package com.mitetix.admixerssp.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 광고 리포트 페이지를 띄우는 인앱 WebView 액티비티입니다.
 *
 * <p>https URL만 로드하며, 파일 선택 결과는 {@link #onActivityResult}에서 WebView로 전달합니다.
 */
public class ReportWebViewActivity extends Activity {

    public static final String EXTRA_ADUNIT_ID = "extra_adunit_id";
    public static final String EXTRA_REPORT_URL = "extra_report_url";

    /**
     * Separate key for the URL in saved state; the ad unit ID reuses EXTRA_ADUNIT_ID as its bundle
     * key.
     */
    private static final String EXTRA_SAVED_URL = "saved_report_url";

    // 파일 업로드 요청 코드
    static final int REQUEST_FILE_CHOOSER = 1001;

    String adUnitId;
    private String reportUrl;

    private WebView webView;
    /**
     * Pending file-chooser callback; onActivityResult and onDestroy each answer it at most once
     * and then clear it.
     */
    ValueCallback<Uri[]> mFilePathCallback;

    /**
     * 캡처 파일이 신고 디렉토리 내부에 있는지 검증합니다.
     *
     * @param reportDir 신고 캡처 디렉토리
     * @param file 검증 대상 파일
     * @return 신고 디렉토리 하위 파일이면 true
     */
    static boolean isInsideReportDir(@NonNull File reportDir, @NonNull File file) {
        try {
            // Canonical paths resolve '..' and symlinks, so a file such as reportDir/../x is
            // judged by where it really lives.
            String parentPath = reportDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling like /a/report2 matching /a/report and makes
            // the directory itself return false; an unresolvable path also yields false.
            return filePath.startsWith(parentPath + File.separator);
        } catch (IOException e) {
            AdMixerLog.w("ReportWebView", "Capture path resolution failed: " + e.getMessage());
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 재생성 시에는 번들에서 복원한다.
        if (savedInstanceState != null) {
            adUnitId = savedInstanceState.getString(EXTRA_ADUNIT_ID);
            reportUrl = savedInstanceState.getString(EXTRA_SAVED_URL);
        } else {
            adUnitId = getIntent().getStringExtra(EXTRA_ADUNIT_ID);
            reportUrl = getIntent().getStringExtra(EXTRA_REPORT_URL);
        }
        // A missing URL, from either source, ends the activity before any view is built.
        if (reportUrl == null) {
            finish();
            return;
        }
        String url = reportUrl.toLowerCase(Locale.US);
        if (!url.startsWith("https://")) {
            finish();
            return;
        }

        // --- View 계층 구조 구성 ---

        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rl.setBackgroundColor(Color.WHITE);

        webView = new WebView(this);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        webView.addJavascriptInterface(new CaptureJsBridge(adUnitId), "AdMixerReport");

        ProgressBar loader = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is 12 pixels tall, not dp, and starts hidden.
        loader.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 12));
        loader.setVisibility(View.GONE);

        webView.setWebViewClient(new ReportWebViewClient(this, loader));
        webView.setWebChromeClient(new ReportWebChromeClient(this, loader));

        // "X" 닫기 버튼
        TextView x = new TextView(this);
        x.setText("X");
        x.setTextColor(Color.WHITE);
        x.setGravity(Gravity.CENTER);
        x.setBackground(new OvalScrimDrawable());

        // 32 dp converted to pixels; at density 2.0 the close button is 64 by 64 px with a 24 px
        // margin from top and right.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(size, size);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = (int) (12 * getResources().getDisplayMetrics().density);
        closeParams.setMargins(0, margin, margin, 0);
        x.setLayoutParams(closeParams);
        x.setOnClickListener(v -> finish());

        rl.addView(webView);
        rl.addView(loader);
        rl.addView(x);
        setContentView(rl);

        webView.loadUrl(reportUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_FILE_CHOOSER) {
            if (mFilePathCallback == null) return;
            Uri[] result = null;
            // A cancelled or empty result leaves result null, which is still delivered so the
            // WebView's chooser request completes.
            if (resultCode == RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    // A single pick arrives as the data URI; multiple picks come through ClipData,
                    // one Uri per item.
                    result = new Uri[]{Uri.parse(dataString)};
                } else if (intent.getClipData() != null) {
                    int count = intent.getClipData().getItemCount();
                    result = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        result[i] = intent.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            mFilePathCallback.onReceiveValue(result);
            // Cleared after use so a later result without a new request returns at the null check.
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and closes the activity only when none is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // 재생성 시 adUnitId와 URL을 복원하기 위해 번들에 보존
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_ADUNIT_ID, adUnitId);
        outState.putString(EXTRA_SAVED_URL, reportUrl);
    }

    @Override
    public void onDestroy() {
        if (mFilePathCallback != null) {
            // Answering null here keeps a pending chooser request from going unanswered.
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        if (webView != null) {
            // The WebView is detached, stopped, and stripped of its clients and bridge before
            // destroy, and the field is nulled so onBackPressed skips it.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeJavascriptInterface("AdMixerReport");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
