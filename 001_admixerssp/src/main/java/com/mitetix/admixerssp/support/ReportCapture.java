/*
 * Captures ad views into small JPEG files and opens an in-app report page describing the ad and
 * device. captureView uses PixelCopy on API 26+ or View.draw() below that. Either path ends in
 * storeOrRetryCapture or the PixelCopy callback, which caches the bitmap weakly and passes it to
 * saveCaptureAsync for scaling and writing on a pool thread. A null bitmap is retried on the main
 * handler up to three times, 100 ms apart. Saved file names are kept per key so
 * readCaptureAsBase64 can return the image later.
 */
package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import com.mitetix.admixerssp.ads.ReportWebViewActivity;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.AdTrace;
import com.mitetix.admixerssp.common.Constants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 광고 화면 캡처 후 리포트 페이지 열기
 *
 * 캡처한 비트맵은 캐시 디렉터리(admixer_report)에 JPEG로 저장하고,
 * readCaptureAsBase64()로 Base64 문자열을 읽을 수 있다.
 */
public final class ReportCapture {

    /**
     * Source of the cache directory; when null, saving and reading both fall back to
     * java.io.tmpdir, and both must resolve the same folder or saved files are not found.
     */
    public Context context;

    /** key → 저장된 캡처 파일 이름 */
    public final ConcurrentHashMap<String, String> reportFileNames = new ConcurrentHashMap<>();

    /** key → 최근 캡처 비트맵 (약한 참조) */
    public final ConcurrentHashMap<String, WeakReference<Bitmap>> captureCache = new ConcurrentHashMap<>();

    /** key → 실행 대기 중인 캡처 Runnable */
    public final ConcurrentHashMap<String, Runnable> pendingCaptures = new ConcurrentHashMap<>();

    /** 메인 스레드 Handler (지연 생성) */
    public Handler mainHandler;

    /**
     * 리포트 페이지 열기
     *
     * 광고 단위/기기/네트워크 정보를 JSON으로 만들어 Base64 인코딩 후 리포트 URL에 붙여 연다.
     * URL 생성에 실패하면 데이터 없이 기본 URL을 연다.
     *
     * @param activity      현재 Activity
     * @param adUnitId      광고 단위 ID
     * @param formatStr     광고 형식
     * @param isInterstitial 전면 여부
     * @param networkId     네트워크 ID (networkId/networkUid)
     * @param nFail         실패 정보 (nFail)
     * @param nSkip         건너뜀 정보 (nSkip)
     * @param adTrace       광고 추적 정보 (없으면 생략)
     */
    public static void openReport(Activity activity, String adUnitId, String formatStr, boolean isInterstitial, int networkId, String nFail, String nSkip, AdTrace adTrace) {
        // Without an Activity or an ad unit ID no report page is opened at all.
        if (activity == null || adUnitId == null) return;

        // Base URL with an empty data parameter; this is what gets opened if building the payload
        // throws anywhere below.
        String reportUrl = "https://cdn.example/axssp/cs/report.html?data=";
        try {
            // A non-numeric ID stays 0 in the payload, while the original string is still passed
            // to the report activity.
            int adunitId = 0;
            try {
                adunitId = Integer.parseInt(adUnitId);
            } catch (NumberFormatException ignored) {}

            AdMixer core = AdMixer.getInstance();
            AdUnit adUnit = core.getAdUnit(adUnitId);
            String size = "";
            // Size is filled only for a known ad unit with both dimensions positive, e.g. 320 and
            // 50 give 320x50; otherwise it is an empty string.
            if (adUnit != null && adUnit.width > 0 && adUnit.height > 0) {
                size = adUnit.width + "x" + adUnit.height;
            }

            JSONObject root = new JSONObject();
            root.put("adunitId", adunitId);
            String mediaKey = core.getMediaKey();
            root.put("mediaKey", mediaKey != null ? mediaKey : "");
            // The same network ID goes under both networkId and networkUid, and demandId is always
            // sent as 0.
            root.put("networkId", networkId);
            root.put("networkUid", networkId);
            root.put("demandId", 0);
            // Failure and skip details are left out entirely when null or empty rather than sent
            // as empty strings.
            if (nFail != null && !nFail.isEmpty()) root.put("nFail", nFail);
            if (nSkip != null && !nSkip.isEmpty()) root.put("nSkip", nSkip);
            root.put("format", formatStr != null ? formatStr : "");
            root.put("size", size);
            root.put("interstitial", isInterstitial ? 1 : 0);
            root.put("os", "android");
            root.put("platform", "android");
            root.put("osVersion", Build.VERSION.RELEASE);
            root.put("model", Build.MODEL);
            root.put("packageName", activity.getPackageName());
            root.put("sdkVersion", Constants.VERSION_NAME);
            root.put("lang", java.util.Locale.getDefault().getLanguage());
            root.put("network", NetworkUtils.getNetworkType(activity));
            root.put("adid", CommonUtils.cachedAdId != null ? CommonUtils.cachedAdId : "");
            // ifaUse is the inverse of the limited flag: limited tracking sends 0, otherwise 1.
            root.put("ifaUse", CommonUtils.adIdLimited ? "0" : "1");

            if (adTrace != null) {
                JSONObject traceJson = adTrace.toJson();
                // An empty trace object is dropped so the payload carries no adTrace key.
                if (traceJson.length() > 0) {
                    root.put("adTrace", traceJson);
                }
            }

            root.put("timestamp", System.currentTimeMillis());

            // NO_WRAP keeps the Base64 on one line; URL-encoding then escapes the +, / and =
            // characters Base64 can contain so the value survives as a query parameter.
            String base64Json = android.util.Base64.encodeToString(root.toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
            reportUrl = "https://cdn.example/axssp/cs/report.html?data=" + URLEncoder.encode(base64Json, "UTF-8");
        } catch (Exception e) {
            AdMixerLog.w("Report URL build failed: " + e.getMessage());
        }

        // The URL and the raw ad unit ID string are handed to ReportWebViewActivity as intent
        // extras.
        Intent intent = new Intent(activity, ReportWebViewActivity.class);
        intent.putExtra("extra_report_url", reportUrl);
        intent.putExtra("extra_adunit_id", adUnitId);
        activity.startActivity(intent);
    }

    /**
     * key로 저장된 캡처 파일을 읽어 Base64(NO_WRAP) 문자열로 반환.
     * 캡처가 없거나 읽기에 실패하면 null.
     */
    public final String readCaptureAsBase64(String key) {
        // A key appears here only once its save has finished, because saveCaptureFile records the
        // name after writing.
        String fileName = reportFileNames.get(key);
        if (fileName == null) return null;

        File cacheDir;
        if (context != null) {
            cacheDir = context.getCacheDir();
        } else {
            // This directory choice mirrors saveCaptureFile so the same file path is rebuilt.
            cacheDir = new File(System.getProperty("java.io.tmpdir"));
        }
        File dir = new File(cacheDir, "admixer_report");
        File file = new File(dir, fileName);
        if (!file.exists()) return null;

        try (java.io.InputStream is = new java.io.FileInputStream(file)) {
            // The whole file is read into one array sized from its length; any read error returns
            // null instead of throwing.
            byte[] bytes = new byte[(int) file.length()];
            is.read(bytes);
            return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            AdMixerLog.w("Failed to read capture file for Base64: " + e.getMessage());
            return null;
        }
    }

    /**
     * 현재 View 캡처 (전면 광고는 Activity 전체 화면)
     *
     * API 26+: PixelCopy → 실제 composited 화면 캡처 (Surface 콘텐츠 포함)
     * API 26 미만: View.draw() fallback
     */
    public final void captureView(final View view, final String key, final int retryCount) {
        // retryCount is the number of retries already made; a first attempt passes 0.
        if (view == null) return;
        try {
            // Only an interstitial BaseAdView captures the whole window; any other view captures
            // just its own bounds.
            boolean isInter = (view instanceof BaseAdView) && ((BaseAdView) view).isInterstitial == 1;
            // PixelCopy reports its result asynchronously, so on this path the method returns
            // before the capture is stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                captureViewPixelCopy(view, key, isInter, retryCount);
            } else {
                // draw() fallback — composited 콘텐츠는 누락될 수 있음
                android.graphics.Bitmap bitmap = null;
                if (isInter) {
                    // 전면 광고는 Activity의 DecorView 전체를 캡처
                    android.app.Activity activity = CommonUtils.findActivity(view.getContext());
                    if (activity != null) {
                        android.view.View decorView = activity.getWindow().getDecorView();
                        // A zero-sized view, e.g. one not yet laid out, leaves bitmap null, which
                        // schedules a retry in storeOrRetryCapture.
                        if (decorView.getWidth() > 0 && decorView.getHeight() > 0) {
                            bitmap = android.graphics.Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                            decorView.draw(new android.graphics.Canvas(bitmap));
                        }
                    }
                } else if (view.getWidth() > 0 && view.getHeight() > 0) {
                    bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                    view.draw(new android.graphics.Canvas(bitmap));
                }
                storeOrRetryCapture(bitmap, view, key, retryCount);
            }
        } catch (Exception e) {
            AdMixerLog.w("Capture failed: " + e.getMessage());
        }
    }

    /** API 26+: PixelCopy로 실제 화면 픽셀(SurfaceView/GL 포함) 캡처 */
    public final void captureViewPixelCopy(final View view, final String key, final boolean isInterstitial, final int retryCount) {
        // Repeated here because the method is public and PixelCopy needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        android.app.Activity activity = CommonUtils.findActivity(view.getContext());
        if (activity == null || activity.getWindow() == null) {
            // Activity를 찾을 수 없으면 draw() fallback
            android.graphics.Bitmap bitmap = null;
            if (isInterstitial) {
                android.app.Activity fallbackActivity = CommonUtils.findActivity(view.getContext());
                if (fallbackActivity != null) {
                    android.view.View decorView = fallbackActivity.getWindow().getDecorView();
                    if (decorView.getWidth() > 0 && decorView.getHeight() > 0) {
                        bitmap = android.graphics.Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                        decorView.draw(new android.graphics.Canvas(bitmap));
                    }
                }
            } else if (view.getWidth() > 0 && view.getHeight() > 0) {
                bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                view.draw(new android.graphics.Canvas(bitmap));
            }
            storeOrRetryCapture(bitmap, view, key, retryCount);
            return;
        }

        // 캡처 대상 뷰 선택
        final android.view.View captureView;
        if (isInterstitial) {
            captureView = activity.getWindow().getDecorView();
        } else {
            captureView = view;
        }

        // A view not yet laid out is retried later instead of creating a bitmap, since
        // createBitmap rejects a zero width or height.
        if (captureView.getWidth() <= 0 || captureView.getHeight() <= 0) {
            storeOrRetryCapture(null, view, key, retryCount);
            return;
        }

        final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                captureView.getWidth(), captureView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);

        // 캡처 대상 영역 계산 (윈도우 기준 좌표)
        int[] location = new int[2];
        // PixelCopy copies from the window surface, so the rectangle uses window coordinates: a
        // 320 by 50 view at (0, 200) gives Rect(0, 200, 320, 250).
        captureView.getLocationInWindow(location);
        final android.graphics.Rect captureRect = new android.graphics.Rect(location[0], location[1],
                location[0] + captureView.getWidth(), location[1] + captureView.getHeight());

        android.view.Window window = activity.getWindow();
        Handler mainHandlerLocal;
        // The handler is created lazily under the instance lock so the PixelCopy path and the
        // retry path share one main-thread Handler.
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandlerLocal = mainHandler;
        }

        // The listener runs on the main handler, and the bitmap holds valid pixels only when
        // copyResult is SUCCESS.
        PixelCopy.request(window, captureRect, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                if (copyResult == PixelCopy.SUCCESS) {
                    captureCache.put(key, new WeakReference<>(bitmap));
                    saveCaptureAsync(bitmap, key);
                } else {
                    AdMixerLog.w("PixelCopy failed: " + copyResult);
                    // A failed copy uses the same retry budget as an empty draw().
                    storeOrRetryCapture(null, view, key, retryCount);
                }
            }
        }, mainHandlerLocal);
    }

    /** 캡처 저장 또는 재시도 예약 (PixelCopy/fallback 공통) */
    public final void storeOrRetryCapture(android.graphics.Bitmap bitmap, android.view.View view, String key, int retryCount) {
        // A non-null bitmap is saved at once; a null one is retried, and once retryCount reaches 3
        // the capture is dropped, giving at most four attempts in total.
        if (bitmap != null) {
            captureCache.put(key, new WeakReference<>(bitmap));
            saveCaptureAsync(bitmap, key);
        } else if (retryCount < 3) {
            // 100ms 후 재시도 (최대 3회)
            Handler handler;
            synchronized (this) {
                if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
                handler = mainHandler;
            }
            // This retry is not recorded in pendingCaptures.
            handler.postDelayed(() -> captureView(view, key, retryCount + 1), 100);
        }
    }

    /** 비트맵을 파일로 저장 (480px 리사이즈, JPEG 80%, 비동기 I/O) */
    public final void saveCaptureAsync(final android.graphics.Bitmap bitmap, final String key) {
        // Scaling, compression and file I/O run on the shared fixed pool, off the main thread that
        // PixelCopy callbacks arrive on.
        TaskExecutor.getFixedPool().execute(new Runnable() {
            @Override
            public void run() {
                saveCaptureFile(bitmap, key);
            }
        });
    }

    public final void saveCaptureFile(android.graphics.Bitmap bitmap, String key) {
        try {
            android.graphics.Bitmap scaled;
            // Wider bitmaps are scaled to 480 px wide, keeping the aspect ratio: 1080 by 1920
            // gives ratio 0.444 and 480 by 853 after truncation.
            if (bitmap.getWidth() > 480) {
                double ratio = 480d / bitmap.getWidth();
                scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, 480, (int) (ratio * bitmap.getHeight()), true);
            } else {
                scaled = bitmap;
            }

            // The timestamp suffix makes each save a new file, and the map then points the key at
            // the newest one.
            String fileName = "report_" + key + "_" + System.currentTimeMillis() + ".jpg";
            File cacheDir;
            if (context != null) {
                cacheDir = context.getCacheDir();
            } else {
                cacheDir = new File(System.getProperty("java.io.tmpdir"));
            }
            File dir = new File(cacheDir, "admixer_report");
            // The folder is created on the first save; if that fails, opening the stream throws
            // and the catch below logs it.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, fileName);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, fos);
            } finally {
                // Only the scaled copy is recycled; the original may still be referenced from
                // captureCache.
                if (scaled != bitmap) scaled.recycle();
            }
            // The name is recorded only after the stream closes without an exception, so a failed
            // write leaves the previous entry for this key in place.
            reportFileNames.put(key, fileName);
            AdMixerLog.d("Report captured: " + file.getAbsolutePath());
        } catch (Exception e) {
            AdMixerLog.w("Save bitmap failed: " + e.getMessage());
        }
    }
}
