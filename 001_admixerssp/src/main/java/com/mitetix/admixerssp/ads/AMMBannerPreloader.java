package com.mitetix.admixerssp.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 배너 프리로드 미리 캐시에 담아 두는 프리로더.
 *
 * <p>사용 흐름:</p>
 * <pre>
 * // 1) 프리로드
 * AMMBannerPreloader.getInstance().preload(ctx, adInfo); // detach & app-context 로드 시작
 *
 * // 2) READY 대기
 * AMMBannerPreloader.getInstance().isReady("BANNER_UNIT");   // before acquire
 *
 * // 3) 사용 + 재사용(Reuse)
 * AMMBannerView banner = AMMBannerPreloader.getInstance().acquire(adUnitId); // READY/LOADING이면 재사용
 *
 * // 이후 xml에서도 캐시 가능
 * setContentView(R.layout.your_layout);
 * FrameLayout container = findViewById(R.id.ad_container);
 * container.addView(banner, new FrameLayout.LayoutParams(
 *     FrameLayout.LayoutParams.MATCH_PARENT,
 *     FrameLayout.LayoutParams.WRAP_CONTENT));
 *
 * // 4) 해제
 * AMMBannerPreloader.getInstance().release("BANNER_UNIT");    // TTL 타이머 해제 + 풀에서 제거 + 정지/분리
 * // 앱 전역 정리 (예: 로그아웃/광고 초기화)
 * AMMBannerPreloader.getInstance().clear();                   // 전체 해제 + TTL 타이머 해제 + 풀 비움
 * </pre>
 *
 */
public final class AMMBannerPreloader {

    /**
     * 30 min × 60 s × 1000 ms = 1,800,000 ms. This is also the fallback used by setTtlMs for
     * values of zero or below.
     */
    public static final long TTL_DEFAULT_MS = 30 * 60 * 1000L; // 기본 30분

    public static final AMMBannerPreloader INSTANCE = new AMMBannerPreloader();

    @NonNull
    public static AMMBannerPreloader getInstance() {
        return INSTANCE;
    }

    /**
     * adUnitId ↔ BannerPreloadEntry 매핑 (예기치 못한 쓰레드 접근 대비).
     */
    public final ConcurrentHashMap<String, BannerPreloadEntry> banners = new ConcurrentHashMap<>();

    /** TTL: 로드 완료(미사용) 배너를 이 시간 지나면 회수 */
    public volatile long ttlMs = TTL_DEFAULT_MS;

    /** 메인 스레드 핸들러(로드 콜백/타이머가 여기서 동작) */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set TTL 30분 / 0 이하면 기본값(30분)
     */
    public void setTtlMs(long ttlMs) {
        // For example, setTtlMs(0) or setTtlMs(-5) both give 1,800,000. The acquire() age check
        // reads the current value, but timers already posted keep the delay they were given.
        this.ttlMs = ttlMs > 0 ? ttlMs : TTL_DEFAULT_MS;
    }

    /**
     * 프리로드 시작 (중복이면 무시)
     *
     * <p>LOADING/READY 중복 호출은 skip.
     * FAILED 중복 호출은 recycle 후 재시도.</p>
     *
     * @param ctx    Application Context 권장.
     */
    @MainThread
    public void preload(@NonNull Context ctx, @NonNull AdInfo adInfo) {
        final String adUnitId = adInfo.getAdUnitId();
        // Without a usable key nothing is cached and no load starts.
        if (adUnitId == null || adUnitId.isEmpty()) {
            AdMixerLog.w("AMMBannerPreloader", "[preload] skipped: adUnitId is null/empty.");
            return;
        }

        BannerPreloadEntry entry = banners.get(adUnitId);
        // Only a FAILED entry is replaced. A repeated preload for a LOADING or READY unit keeps
        // the existing banner and does not restart its TTL timer.
        if (entry != null && entry.state != PreloadState.FAILED) {
            AdMixerLog.d("AMMBannerPreloader", "[preload] skipped: '%s' already %s.", adUnitId, entry.state);
            return;
        }

        // failed 재시도 :
        if (entry != null) {
            // The old timer is cancelled before the entry is replaced, so the stale runnable does
            // not stay queued for the full TTL.
            if (entry.timeoutTask != null) {
                handler.removeCallbacks(entry.timeoutTask);
                entry.timeoutTask = null;
            }
            detachAndStop(entry.banner);
            banners.remove(adUnitId);
        }

        // The application context keeps the cached view from holding on to the caller's Activity
        // while it waits to be acquired.
        final AMMBannerView banner = new AMMBannerView(ctx.getApplicationContext());
        banner.setAdInfo(adInfo);

        final AdListener listener = new BannerPreloadListener(this, adUnitId);

        banner.setAdViewListener(listener);

        BannerPreloadEntry newEntry = new BannerPreloadEntry(banner, SystemClock.elapsedRealtime());
        // The banner holds its listener weakly; the entry keeps it alive while the banner is cached.
        newEntry.listener = listener;
        // The entry is registered before the timer is posted and before loadAd(), so load
        // callbacks and the timer can find it under this key.
        banners.put(adUnitId, newEntry);

        // 회수 타이머 등록: TTL 끝나면 미사용 배너 자동 회수
        // The timer compares identity, so it does nothing if the entry was acquired, released,
        // cleared or replaced by a retry in the meantime.
        newEntry.timeoutTask = () -> {
            final BannerPreloadEntry existing = banners.get(adUnitId);
            // 현재 엔트리가 이 타이머가 붙은 엔트리일 때만 회수
            if (existing == newEntry) {
                // Removing the entry from the map before stopping means a later acquire() cannot
                // return a banner that is being torn down.
                banners.remove(adUnitId);      // 맨 먼저 맵에서 제거
                detachAndStop(existing.banner);// 라이프사이클 정리
                AdMixerLog.d("AMMBannerPreloader",
                        "[evict] '%s' TTL 만료 자동 회수(미acquire).", adUnitId);
            }
        };
        handler.postDelayed(newEntry.timeoutTask, ttlMs);

        AdMixerLog.d("AMMBannerPreloader", "[preload] LOADING '%s' (detached, app-context).", adUnitId);
        banner.loadAd();
    }

    /**
     * 사용 시도 API(성공하면 사용중(READY) 배너를 반환하고 풀에서 제거 + TTL 타이머 해제.
     * 아직 로딩 중(LOADING)인 경우에도 배너를 반환하고 풀에서 제거 + TTL 타이머 해제.
     *
     * @return 호출 측에서 인플레이트/표시할 배너. null 이면 호출 측이 기존 경로로 일반 로드하도록 폴백.
     */
    @MainThread
    @Nullable
    public AMMBannerView acquire(@NonNull String adUnitId) {
        // remove() makes each preload single-use. A second acquire() for the same unit misses and
        // returns null.
        BannerPreloadEntry entry = banners.remove(adUnitId); // 단발성 사용(재사용 풀 아님)
        if (entry == null) {
            AdMixerLog.d("AMMBannerPreloader", "[acquire] miss '%s' → 폴백(일반 로드).", adUnitId);
            return null;
        }

        // TTL 타이머 해제
        if (entry.timeoutTask != null) {
            handler.removeCallbacks(entry.timeoutTask);
            entry.timeoutTask = null;
        }

        // 실패 상태면 정리 후 폴백
        if (entry.state == PreloadState.FAILED) {
            detachAndStop(entry.banner);
            AdMixerLog.d("AMMBannerPreloader", "[acquire] '%s' FAILED → 폴백.", adUnitId);
            return null;
        }

        // TTL 만료 체크: 너무 오래된 배너는 회수하고 폴백
        final long loadedAt = (entry.loadedAt > 0) ? entry.loadedAt : entry.createdAt;
        if (SystemClock.elapsedRealtime() - loadedAt > ttlMs) {
            detachAndStop(entry.banner);
            AdMixerLog.d("AMMBannerPreloader", "[acquire] '%s' TTL 초과 → 폐기·폴백.", adUnitId);
            return null;
        }

        // 현재 붙어 있는 부모가 있으면 떼어 두고 반환(호출 측에서 addView 하기 쉽게)
        if (entry.banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) entry.banner.getParent()).removeView(entry.banner);
        }

        AdMixerLog.d("AMMBannerPreloader", "[acquire] hit '%s' (state=%s).", adUnitId, entry.state);
        // This may be a banner that is still LOADING. The caller receives the view before its ad
        // has arrived.
        return entry.banner; // READY or LOADING
    }

    /**
     * 해당 adUnitId가 현재 READY인지 여부.
     */
    @MainThread
    public boolean isReady(@NonNull String adUnitId) {
        BannerPreloadEntry entry = banners.get(adUnitId);
        return entry != null && entry.state == PreloadState.READY;
    }

    /**
     * 해당 adUnitId의 프리로드 배너 해제 (TTL 타이머 해제 + 풀에서 제거 + 정지/분리).
     * 광고의 재사용하지 않고 개별로 사용할때 해당 광고에 대해 명시적으로 정리하고 싶을 때 사용하면 좋다.
     * 배너의 생성과 정리를 따로 한다는 느낌
     */
    @MainThread
    public void release(@NonNull String adUnitId) {
        // Releasing an unknown or already acquired unit does nothing.
        BannerPreloadEntry entry = banners.remove(adUnitId);
        if (entry != null) {
            if (entry.timeoutTask != null) {
                handler.removeCallbacks(entry.timeoutTask);
                entry.timeoutTask = null;
            }
            detachAndStop(entry.banner);
            AdMixerLog.d("AMMBannerPreloader", "[release] '%s'.", adUnitId);
        }
    }

    /**
     * 프리로드로 저장해 둔 모든 배너 해제 (TTL 타이머 해제 + 풀 비움).
     * 일반적으로 광고를 초기화 시킬 때 같이 초기화를 할 때 사용하면 좋다.
     */
    @MainThread
    public void clear() {
        for (BannerPreloadEntry entry : banners.values()) {
            if (entry != null && entry.timeoutTask != null) {
                handler.removeCallbacks(entry.timeoutTask);
                entry.timeoutTask = null;
            }
            detachAndStop(entry.banner);
        }
        // The map is emptied only after every banner has been stopped.
        banners.clear();
        AdMixerLog.d("AMMBannerPreloader", "[clear] all preloaded banners released.");
    }

    /**
     * 배너 뷰를 안전하게 분리 + stop.
     * release()/acquire()/TTL 정리/clear 등에서 공통 사용.
     */
    public static void detachAndStop(AMMBannerView banner) {
        // Throwable is caught so one failing banner, including a null one, cannot abort clear() or
        // the caller's flow.
        try {
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            banner.stop();
        } catch (Throwable ignore) {
            // ignore: detach/stop AMMBannerView internal error
        }
    }
}
