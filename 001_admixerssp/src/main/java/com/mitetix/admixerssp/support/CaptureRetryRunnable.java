package com.mitetix.admixerssp.support;

import android.view.View;

/**
 * 예약된 캡처를 실행하는 Runnable. 실행 시 대기 목록에서 자신을 제거한다.
 */
public final class CaptureRetryRunnable implements Runnable {

    public final ReportCapture owner;
    public final String key;
    public final View view;

    public CaptureRetryRunnable(ReportCapture owner, String key, View view) {
        this.owner = owner;
        this.key = key;
        this.view = view;
    }

    @Override
    public void run() {
        //   pendingCaptures.remove(key, this) -- 같은 key로 스케줄링된 다른 Runnable을 제거하지 않도록.
        owner.pendingCaptures.remove(key, this);
        // Starts again at retryCount 0, so each scheduled capture gets the full retry budget.
        owner.captureView(view, key, 0);
    }
}
