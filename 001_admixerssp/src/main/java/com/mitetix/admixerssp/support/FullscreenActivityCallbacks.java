/*
 * Adds overlay controls to third-party full-screen ad activities by listening to every activity's
 * lifecycle in the application. When a resumed activity's class name is in the set, the shared
 * AdInfo from the AdMixer singleton decides whether a top-centre skip button, a report icon, or
 * both are added to that activity's content. Destroying such an activity, or tapping the skip
 * button, clears the shared AdInfo so a later ad does not reuse it. Adding the report icon also
 * schedules a delayed capture task through a ReportCapture taken from ComponentRegistry. View work
 * runs on the UI thread, and tags on the added views stop repeated resumes from adding duplicates.
 */
package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.di.ComponentRegistry;

import java.util.HashSet;

/**
 * 외부 광고 SDK의 전면 광고 액티비티를 감지하여
 * V-Skip 버튼과 신고 아이콘을 오버레이로 주입하는 라이프사이클 콜백
 */
public final class FullscreenActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "FullscreenAdManager";

    // 화이트리스트: 감지 대상 전면 광고 액티비티 클래스명
    public final HashSet<String> allowedActivityClasses = new HashSet<>();
    public boolean enabled = false;

    {
        // AppLovin
        allowedActivityClasses.add("com.applovin.adview.AppLovinFullscreenActivity");
        
        // AdMob (Google Mobile Ads)
        allowedActivityClasses.add("com.google.android.gms.ads.AdActivity");
        
        // Unity Ads
        allowedActivityClasses.add("com.unity3d.services.ads.adunit.AdUnitActivity");
        
        // Pangle
        allowedActivityClasses.add("com.bytedance.sdk.openadsdk.activity.TTInterstitialActivity");
        allowedActivityClasses.add("com.bytedance.sdk.openadsdk.activity.TTInterstitialExpressActivity");
        allowedActivityClasses.add("com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity");
        allowedActivityClasses.add("com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity");

        // 모본(Mobon) 렌더링 액티비티 추가
        allowedActivityClasses.add("com.mobon.sdk.MobonInterstitialActivity");
        
        // 카카오애드핏(AdFit) & 네이버(Naver GFP) 전면(Interstitial) 액티비티 추가
        allowedActivityClasses.add("com.kakao.adfit.ads.ba.InterstitialAdActivity");
        allowedActivityClasses.add("com.naver.gfpsdk.GfpInterstitialActivity");
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public final void onActivityStarted(Activity activity) {}

    @Override
    public final void onActivityResumed(Activity activity) {
        String className = activity.getClass().getName();
        // The runtime class's fully qualified name must match a set entry exactly, so a subclass
        // of a listed activity is not detected.
        if (allowedActivityClasses.contains(className)) {
            AdMixerLog.d(TAG, "Ad Activity Captured: " + className);
            
            // A null AdInfo, whether never set or already cleared by a destroy or skip, means
            // nothing is injected.
            AdInfo info = AdMixer.getInstance().getCurrentAdInfo();
            if (info != null) {
                // info.showCloseButton()이 true면 V-Skip 버튼 주입
                if (info.showCloseButton()) {
                    // onActivityResumed fires again each time the user returns to the activity,
                    // and the tag check inside injectSkipButton keeps the overlay to one copy.
                    injectSkipButton(activity);
                }
                
                // 신고 아이콘 주입
                if (info.showReportIcon()) {
                    injectReportIconOnUiThread(activity, info);
                }
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {}

    @Override
    public final void onActivityStopped(Activity activity) {}

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public final void onActivityDestroyed(Activity activity) {
        String className = activity.getClass().getName();
        if (allowedActivityClasses.contains(className)) {
            // The info is cleared whichever listed ad activity is destroyed, so the next one waits
            // for fresh info.
            AdMixer.getInstance().setCurrentAdInfo(null);
        }
    }

    /**
     * 화면 상단 중앙에 하단이 둥근 V-Skip 버튼을 주입
     */
    public static void injectSkipButton(final Activity activity) {
        // Views may only be built and attached on the UI thread. A failure anywhere in the block
        // is only logged.
        activity.runOnUiThread(() -> {
            try {
                View decorView = activity.getWindow().getDecorView();
                // findViewWithTag searches the whole decor tree, so a second call on the same
                // activity returns here.
                if (decorView.findViewWithTag("admixer_skip_layout") != null) return;

                // 전체 화면 오버레이 레이아웃
                FrameLayout skipLayout = new FrameLayout(activity);
                skipLayout.setTag("admixer_skip_layout");

                TextView tvSkip = new TextView(activity);
                tvSkip.setText("\u2228"); // 화살표
                tvSkip.setTextColor(Color.WHITE);
                tvSkip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                tvSkip.setTypeface(null, Typeface.BOLD);
                tvSkip.setGravity(Gravity.CENTER);

                // 하단 라운딩 배경
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                bg.setColor(Color.parseColor("#99000000"));
                
                // 하단만 둥글게 (20dp radius)
                float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
                // The eight values are x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners. The zeros keep the top edge square against the screen
                // top. At density 2.0 the radius is 40px.
                bg.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
                tvSkip.setBackground(bg);

                // The sizes are truncated to whole pixels. At density 3.0 the button is 180 x 96
                // px.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, activity.getResources().getDisplayMetrics());

                // 클릭 리스너 설정
                tvSkip.setOnClickListener(v -> {
                    AdMixerLog.d(TAG, "Custom V-Skip Triggered");
                    // The info is cleared at once, before onActivityDestroyed would also clear it.
                    AdMixer.getInstance().setCurrentAdInfo(null);
                    // This check stops a second tap during the close from calling finish again.
                    if (!activity.isFinishing()) {
                        // 종료 시 페이드아웃
                        activity.overridePendingTransition(0, android.R.anim.fade_out);
                        activity.finish();
                    }
                });

                final FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(width, height);
                tvParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                // The margin starts at zero and is replaced by the inset listener below.
                tvParams.topMargin = 0; 
                skipLayout.addView(tvSkip, tvParams);
                
                // 노치 인셋 대응
                skipLayout.setOnApplyWindowInsetsListener((v, insets) -> {
                    // The margin is the larger of the system top inset and, from API 28, the
                    // cutout's safe top inset. With a 72px status bar and a 96px cutout, the
                    // button sits 96px down.
                    int safeTop = insets.getSystemWindowInsetTop();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                        safeTop = Math.max(safeTop, insets.getDisplayCutout().getSafeInsetTop());
                    }
                    android.view.ViewGroup.LayoutParams lp = tvSkip.getLayoutParams();
                    if (lp instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) lp).topMargin = safeTop;
                        // Setting the params again requests a new layout, so the changed margin
                        // takes effect.
                        tvSkip.setLayoutParams(lp);
                    }
                    return insets;
                });

                final android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // addContentView adds the full-size frame over the ad's existing content.
                activity.addContentView(skipLayout, params);
                // This asks for insets right after attaching, so the listener sets the margin
                // without waiting for a later inset change.
                skipLayout.requestApplyInsets();
                AdMixerLog.d(TAG, "Custom V-Skip Button Injected to " + activity.getClass().getSimpleName());

            } catch (Exception e) {
                AdMixerLog.w(TAG, "Failed to inject V-skip button: " + e.getMessage());
            }
        });
    }

    public static void injectReportIconOnUiThread(final Activity activity, final AdInfo currentAdInfo) {
        // injectReportIcon touches views without switching threads, so callers off the main thread
        // must go through this wrapper.
        activity.runOnUiThread(() -> injectReportIcon(activity, currentAdInfo));
    }

    /** The report icon: a white ⓘ on a round, half-transparent black background. */
    static TextView newReportIcon(Context context) {
        TextView reportIcon = new TextView(context);
        reportIcon.setTag("admixer_report_button");
        reportIcon.setText("\u24D8");
        reportIcon.setTextColor(Color.WHITE);
        reportIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        reportIcon.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#80000000"));
        bg.setCornerRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()));
        reportIcon.setBackground(bg);
        return reportIcon;
    }

    /**
     * This must run on the UI thread. If no ReportCapture is registered, the icon is still added
     * but no capture is scheduled.
     */
    public static void injectReportIcon(final Activity activity, final AdInfo currentAdInfo) {
        try {
            View decorView = activity.getWindow().getDecorView();
            // The tag matches the one newReportIcon sets, so a repeated resume adds no second
            // icon.
            if (decorView.findViewWithTag("admixer_report_button") != null) return;

            TextView reportIcon = newReportIcon(activity);

            int dp20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
            
            final FrameLayout.LayoutParams reportParams = new FrameLayout.LayoutParams(dp20, dp20);
            // The parent of added content is a FrameLayout, so the gravity applies. The icon sits
            // at the start edge, centred vertically, 6dp in. At density 2.5 it is a 50px square.
            reportParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            reportParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics());

            reportIcon.setOnClickListener(v -> onReportIconClicked(activity, currentAdInfo, v));
            activity.addContentView(reportIcon, reportParams);
            AdMixerLog.d(TAG, "Report Icon Injected to " + activity.getClass().getSimpleName());

            ReportCapture capture = ComponentRegistry.getInstance().get(ReportCapture.class);
            if (capture != null) {
                final View rootView = activity.getWindow().getDecorView();
                final String adId = currentAdInfo.getAdUnitId();
                if (rootView != null && adId != null) {
                    // Only the first caller sets the application context, and later calls keep it.
                    if (capture.context == null) capture.context = rootView.getContext().getApplicationContext();
                    CaptureRetryRunnable task = new CaptureRetryRunnable(capture, adId, rootView);
                    // The task is recorded under the ad unit id before it is posted.
                    capture.pendingCaptures.put(adId, task);
                    // 메인 스레드 핸들러를 지연 생성하여 1.5초 후 캡처 실행
                    Handler handler;
                    // Locking on the capture object means two callers cannot each create a
                    // handler, so both post to the same main-looper handler.
                    synchronized (capture) {
                        if (capture.mainHandler == null) {
                            capture.mainHandler = new Handler(Looper.getMainLooper());
                        }
                        handler = capture.mainHandler;
                    }
                    // The capture runs on the main thread 1500 ms after injection, whatever thread
                    // scheduled it.
                    handler.postDelayed(task, 1500L);
                }
            }
        } catch (Exception e) {
            AdMixerLog.w(TAG, "Failed to inject report icon: " + e.getMessage());
        }
    }

    public static void onReportIconClicked(final Activity activity, final AdInfo currentAdInfo, final View view) {
        ReportCapture capture = ComponentRegistry.getInstance().get(ReportCapture.class);
        if (capture != null) {
            // Nothing opens unless a ReportCapture is registered, though only the static
            // openReport is called, with the ad unit id and the "interstitial" type.
            ReportCapture.openReport(activity, currentAdInfo.getAdUnitId(), "interstitial", true, 0, null, null, null);
        }
    }
}
