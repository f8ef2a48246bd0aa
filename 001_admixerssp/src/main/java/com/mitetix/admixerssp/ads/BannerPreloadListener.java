/*
 * Mirrors one banner's load outcome into the preloader's cache entry for its unit ID. It looks the
 * entry up again in preloader.banners on each callback. On success it marks the entry READY,
 * stamps loadedAt with elapsedRealtime, and restarts any timeout task on the preloader's handler.
 * On failure it only marks the entry FAILED. If no entry exists for the unit, only the log line
 * runs.
 */
package com.mitetix.admixerssp.ads;

import android.os.SystemClock;

import com.mitetix.admixerssp.common.AdMixerLog;

/**
 * 프리로드 전용 {@link AdListener}. 로드 결과를 캐시 상태로 반영합니다.
 */
public final class BannerPreloadListener extends AdListener {

    public final String unitId;
    public final AMMBannerPreloader preloader;

    public BannerPreloadListener(AMMBannerPreloader preloader, String unitId) {
        this.preloader = preloader;
        this.unitId = unitId;
    }

    @Override
    public final void onReceivedAd(String adapterNameOrNetwork, Object adView) {
        BannerPreloadEntry entry = preloader.banners.get(unitId);
        if (entry != null) {
            entry.state = PreloadState.READY;
            entry.loadedAt = SystemClock.elapsedRealtime();
            // READY 승격 시 타임아웃 태스크를 다시 예약합니다.
            if (entry.timeoutTask != null) {
                // Removing before re-posting keeps a single pending copy and restarts the
                // countdown from load time, e.g. ttlMs 30000 now expires 30 s after READY.
                preloader.handler.removeCallbacks(entry.timeoutTask);
                preloader.handler.postDelayed(entry.timeoutTask, preloader.ttlMs);
            }
        }
        AdMixerLog.d("AMMBannerPreloader", "[preload] READY '%s' via %s.", unitId, adapterNameOrNetwork);
    }

    @Override
    public final void onFailedToReceiveAd(Object adView, String adapterNameOrNetwork, int code, String desc) {
        BannerPreloadEntry entry = preloader.banners.get(unitId);
        if (entry != null) {
            entry.state = PreloadState.FAILED;
        }
        AdMixerLog.d("AMMBannerPreloader",
                "[preload] FAILED '%s' via %s (code=%d, %s). acquire는 폴백된다.",
                unitId, adapterNameOrNetwork, code, desc);
    }
}
