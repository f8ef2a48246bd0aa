package com.mitetix.admixerssp.ads;

/** 캐시 엔트리 — 위젯 + 현재 상태 + 타임아웃 태스크 */
public final class BannerPreloadEntry {
    public final AMMBannerView banner;
    public final long createdAt;
    /**
     * These fields are volatile because the listener writes them while other threads read them.
     */
    public volatile PreloadState state = PreloadState.LOADING;

    /**
     * READY 진입 시각(SystemClock.elapsedRealtime). 0이면 아직 READY 전입니다.
     */
    public volatile long loadedAt = 0L;

    /**
     * 이 엔트리에 예약된 타임아웃 태스크. READY 승격 시 다시 예약됩니다.
     */
    public volatile Runnable timeoutTask;

    /** The preload listener set on the banner, which holds it only weakly. */
    public AdListener listener;

    /**
     * A new entry starts in LOADING with loadedAt 0 and no timeout task.
     */
    public BannerPreloadEntry(AMMBannerView banner, long createdAt) {
        this.banner = banner;
        this.createdAt = createdAt;
    }
}
