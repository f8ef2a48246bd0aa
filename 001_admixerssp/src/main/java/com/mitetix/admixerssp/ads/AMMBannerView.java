package com.mitetix.admixerssp.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.mediation.AdAdapter;
import com.mitetix.admixerssp.support.BaseAdView;

import java.lang.ref.WeakReference;

/**
 * Banner view that shows a received ad when it is attached, and logs an impression only once at
 * least half of it is on screen.
 */
public class AMMBannerView extends BaseAdView {

    /**
     * This is true from ad receipt until showAd() consumes it, so re-attaching the view does not
     * show the same ad twice.
     */
    public boolean hasAd;
    private View hiddenView; // 숨기고 있는 뷰
    /**
     * The listener is held weakly. The caller must keep its own strong reference, or callbacks
     * stop silently once it is collected.
     */
    private WeakReference<AdListener> listenerRef;
    /**
     * Set on each received ad and cleared once the impression check passes, so each ad logs at
     * most one impression.
     */
    private boolean fireAd;
    private boolean pendingShow; // 노출 대기 상태 플래그
    private boolean pendingImpression; // impression 로그 대기 플래그
    @Nullable
    private Runnable pendingClickFallback;
    private long lastFallbackClickAtMs;
    /** 중복 클릭 억제 간격(ms). */
    private static final long CLICK_DUPLICATE_SUPPRESSION_MS = 1000L;
    /** 클릭 fallback 지연 시간(ms). */
    private static final long CLICK_FALLBACK_DELAY_MS = 250L;

    private boolean isVisible;

    public AMMBannerView(@NonNull Context context) {
        this(context, null);
    }

    public AMMBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.hiddenView = null;
        this.hasAd = false;
        this.fireAd = false;
        this.pendingShow = false;
        this.pendingImpression = false;
        this.pendingClickFallback = null;
        this.lastFallbackClickAtMs = 0L;
    }

    /**
     * All conditions must hold: the view is attached, VISIBLE, visible through its ancestors
     * (isShown), and at least 50% inside the viewport.
     */
    private void checkAndFireImpression() {
        if (pendingImpression && isAttachedToWindow() && getVisibility() == VISIBLE && isShown()
                && DisplayUtil.isViewInViewport(this, 0.5f)) {
            // The flag is cleared before logging, so a draw triggered during logging cannot send a
            // second impression.
            pendingImpression = false;
            if (adInfo != null) {
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                // 임프레션 확정 시점에 광고 전용 리로드 타이머를 시작한다.
                scheduleReloadOnImpression();
            }
            fireAd = false;
        }
    }

    private void clearPendingClickFallback() {
        if (pendingClickFallback != null) {
            handler.removeCallbacks(pendingClickFallback);
            pendingClickFallback = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // showAd() runs first so pendingImpression is already set when the check below runs.
        showAd();         // 깔끔한 노출을 위해 사용
        checkAndFireImpression();
    }

    /**
     * 창별 표시 상태가 바뀔 때 유효 뷰포트 노출 판정을 다시 평가한다.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming hidden does not cancel a pending impression. It waits for the next visible
        // state.
        if (visibility == View.VISIBLE) {
            checkAndFireImpression();
        }
    }

    @Override
    public void dispatchDraw(@NonNull android.graphics.Canvas canvas) {
        super.dispatchDraw(canvas);
        // This runs on every draw. The cheap flag test skips the viewport math once the impression
        // has been sent, and it catches a view scrolled into view later.
        if (pendingImpression) {
            checkAndFireImpression();
        }
    }

    /**
     * 어댑터 로딩 실패 콜백을 등록해둔 리스너에 전달한다. UNKNOWN 매핑이면 String 기반 콜백으로 폴백한다.
     *
     * @param adapterName 실패 어댑터 식별자
     * @param code 실패 코드
     * @param message 실패 사유 텍스트
     */
    @Override
    public void fireOnAdapterFailed(@NonNull String adapterName, int code, @Nullable String message) {
        // If the listener has been collected the failure is not reported, but the reload is still
        // scheduled.
        AdListener listener = (listenerRef != null) ? listenerRef.get() : null;
        if (listener != null) {
            AdNetworkType type = AdNetworkType.fromAdapterName(adapterName);
            if (type == AdNetworkType.UNKNOWN) {
                listener.onFailedToReceiveAd(this, adapterName, code, message);
            } else {
                listener.onFailedToReceiveAd(this, type, code, message);
            }
        }
        scheduleReloadOnFailure();
    }

    /**
     * 광고 수신 성공 콜백을 전달하고 화면에 노출한다.
     *
     * @param adapterName 수신 성공 어댑터 식별자
     */
    @Override
    public void fireOnAdReceived(@NonNull String adapterName) {
        // Flags are set before the listener runs, so the listener already sees the ad as received.
        isProcessFinished = true;
        hasAd = true;
        fireAd = true;

        AdListener listener = (listenerRef != null) ? listenerRef.get() : null;
        if (listener != null) {
            AdNetworkType type = AdNetworkType.fromAdapterName(adapterName);
            if (type == AdNetworkType.UNKNOWN) {
                listener.onReceivedAd(adapterName, this);
            } else {
                listener.onReceivedAd(type, this);
            }
        }

        // A detached view shows the ad later, from onAttachedToWindow.
        if (isAttachedToWindow()) {
            showAd();
        }
    }

    /**
     * 광고 이벤트 리스너를 등록한다. 리스너는 WeakReference 로 보관한다.
     *
     * @param listener {@link AdListener} 구현체
     */
    @Override
    public void setAdViewListener(@Nullable Object listener) {
        // Anything that is not an AdListener throws ClassCastException. Passing null stores an
        // empty reference.
        this.listenerRef = new WeakReference<>((AdListener) listener);
    }

    /**
     * 광고 상태 이벤트를 등록된 리스너로 전달한다.
     *
     * @param obj 이벤트를 발생시킨 출처 객체
     * @param event 전달할 광고 이벤트
     */
    @Override
    public void onEventAd(@Nullable Object obj, @NonNull AdEvent event) {
        AdListener listener = (listenerRef != null) ? listenerRef.get() : null;
        if (listener != null) {
            AdListener.dispatchEvent(listener, event, null);
        }
    }

    /**
     * 로딩된 광고를 화면에 표시한다. 어댑터 로딩이 완료되지 않았으면 완료 후 실행되도록 보류한다.
     */
    @Override
    @Deprecated
    public void showAd() {
        if (!hasAd) {
            return;
        }
        clearPendingClickFallback();
        // AdMixer 어댑터의 로딩이 끝나지 않았으면 표시를 보류한다.
        if (!isBannerLoaded && currentAdapter != null
                && currentAdapter.getClass().getName().contains("AdMixerAdapter")) {
            // The show resumes from onAdLoadComplete, which AX "onDisplayedAd" triggers.
            pendingShow = true;
            return;
        }
        pendingShow = false;

        notifyShowing();
        View targetView = (currentAdapter != null) ? currentAdapter.getView() : null;
        if (targetView != null) {
            targetView.setVisibility(VISIBLE);
        }

        // This consumes the received ad, so later attaches or showAd() calls do nothing until the
        // next fireOnAdReceived.
        hasAd = false; // 재사용을 위해 false 처리
        isVisible = true;

        if (fireAd) {
            // 뷰포트 체크 후 로그 전송
            pendingImpression = true;
            checkAndFireImpression();
        }
        // DISPLAYED is sent even when the impression is still waiting for viewport visibility.
        onEventAd(this, AdEvent.DISPLAYED);
    }

    /**
     * 광고 로딩 완료 시점에 보류 중인 표시 요청을 실행한다.
     *
     * @param networkId 로딩이 완료된 네트워크의 ID
     */
    @Override
    public void onAdLoadComplete(@NonNull String networkId) {
        super.onAdLoadComplete(networkId);
        // showAd()가 호출되었으나 로딩이 아직 완료되지 않았다면, 로딩 완료 후 표시 실행
        if (pendingShow) {
            showAd();
        }
    }

    /**
     * AX 이벤트를 광고 이벤트 콜백으로 변환한다.
     *
     * @param obj 이벤트를 발생시킨 출처 객체
     * @param event 이벤트 명령 식별자({@code onReceivedAd}, {@code onFailedToReceiveAd},
     *                {@code onDisplayedAd})
     * @param code optional integer param(commonly failed error)
     * @param message optional String who describe detail(commonly failed msg)
     */
    @Override
    public void responseAXEvent(@Nullable Object obj, @NonNull String event, @Nullable Integer code, @Nullable Object message) {
        // Unknown commands are ignored. The network id is always "AdMixer", a null code becomes 0,
        // and message must be a String or null, otherwise the cast throws.
        switch (event) {
            case "onReceivedAd": {
                onAdReceived("AdMixer"); // NetworkId 유추
                break;
            }
            case "onFailedToReceiveAd": {
                onAdReceiveAdFailed("AdMixer", code != null ? code : 0, (String) message);
                break;
            }
            case "onDisplayedAd": {
                onAdLoadComplete("AdMixer");
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onAdClicked() {
        // 표시된 상태에서만 클릭 이벤트 전달
        if (isVisible) {
            onEventAd(this, AdEvent.CLICK);
        }
    }

    /**
     * 광고 로드를 시작한다. 로드가 완료되면 광고를 보여준다.
     */
    public void loadAd() {
        startLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void stop() {
        destroy();
    }

    /**
     * 리소스를 정리하고 리스너를 해제한 뒤 {@code super.destroy()} 하기 전에 상태를 초기화한다.
     *
     * @deprecated BaseAdView template method. Use {@link #stop()} instead.
     */
    @Override
    @Deprecated
    public void destroy() {
        // The state is reset and the listener dropped so callbacks arriving after stop() reach
        // nobody.
        stopReloadTimer(); // 광고 전용 리로드 타이머 정리 — super 보다 먼저
        clearPendingClickFallback();
        isVisible = false;
        hasAd = false;
        fireAd = false;
        pendingShow = false;

        if (listenerRef != null) {
            listenerRef.clear();
            listenerRef = null;
        }
        super.destroy();
    }

    /**
     * 현재 로드 시도 중인 어댑터를 배너 컨테이너에 로딩시킨다.
     *
     * @param adapter 로딩할 광고 어댑터
     * @param ctx 광고를 표시할 컨텍스트
     * @return 어댑터 로딩 성공 여부
     */
    @Override
    public boolean loadAdapter(@NonNull AdAdapter adapter, @NonNull Context ctx) {
        return adapter.loadAd(ctx, getAdParentView());
    }

    /**
     * 교체 전 직전 사용 어댑터를 닫고 현재 어댑터 참조를 비운다.
     */
    @Override
    public void closeLastAdapter() {
        if (currentAdapter != null) {
            // Nulling the adapter after closing makes repeated calls a no-op.
            closeAdapter(currentAdapter, this);
            currentAdapter = null;
        }
    }

    /**
     * 펜딩된 클릭 fallback Runnable 을 무효화한 뒤 {@link BaseAdView#onAdClick} 의 클릭 보고를 수행한다.
     *
     * @param adNetworkTag 클릭 보고 시 사용할 광고 네트워크 태그
     */
    @Override
    public void onAdClick(@NonNull String adNetworkTag) {
        // The pending fallback is cancelled first so a single click is not reported twice.
        clearPendingClickFallback();
        super.onAdClick(adNetworkTag);
    }
}
