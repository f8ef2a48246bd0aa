package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.di.ComponentRegistry;
import com.mitetix.admixerssp.mediation.AdAdapter;

/**
 * 광고 뷰에 신고 아이콘을 붙이고, 누르면 화면을 캡처한 뒤 리포트 페이지를 연다.
 */
public final class ReportButtonDelegate {

    private static final String TAG = "AdViewReportDelegate";

    /**
     * Adds the report icon once the host's AdInfo asks for it. An icon already attached is brought
     * to the front, so a newly added ad view does not cover it.
     */
    public void attachReportButtonIfReady(final RelativeLayout parent, final AdViewHost host) {
        AdInfo info = host.getAdInfo();
        if (info == null || !info.showReportIcon() || info.getAdUnitId() == null) return;

        View existing = parent.findViewWithTag("admixer_report_button");
        if (existing != null) {
            existing.bringToFront();
            return;
        }

        TextView reportIcon = FullscreenActivityCallbacks.newReportIcon(parent.getContext());

        int dp20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, parent.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp20, dp20);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, parent.getResources().getDisplayMetrics());

        reportIcon.setOnClickListener(v -> onReportButtonClicked(parent, host));
        parent.addView(reportIcon, params);
        AdMixerLog.d(TAG, "Report button attached for " + info.getAdUnitId());
    }

    /**
     * Captures the ad view under its ad unit id and opens the report page with the ad's details.
     * As with the full-screen icon, nothing opens when no ReportCapture is registered.
     */
    public void onReportButtonClicked(RelativeLayout parent, AdViewHost host) {
        AdInfo info = host.getAdInfo();
        ReportCapture capture = ComponentRegistry.getInstance().get(ReportCapture.class);
        if (info == null || capture == null) return;

        String adId = info.getAdUnitId();
        // Only the application context is kept, so the capture does not hold the activity.
        if (capture.context == null) capture.context = parent.getContext().getApplicationContext();
        capture.captureView(parent, adId, 0);

        Activity activity = CommonUtils.findActivity(parent.getContext());
        AdAdapter adapter = host.getCurrentAdapter();
        MediationController controller = host.getMediationController();
        ReportCapture.openReport(activity, adId, host.getAdFormat(), host.getIsInterstitial() == 1,
                adapter != null ? adapter.getNetworkId() : 0,
                controller != null ? controller.getFailedNetworkIds() : null,
                controller != null ? controller.getAvailableNetworkIds() : null,
                adapter != null ? adapter.getAdTrace() : null);
    }
}
