package com.mitetix.admixerssp.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.mediation.AdAdapter;
import com.mitetix.admixerssp.support.BaseAdView;
import com.mitetix.admixerssp.support.CommonUtils;

/**
 * Native ad view that renders each loaded ad at most once into itself and reloads after
 * impressions or failures.
 */
public class AMMNativeAdView extends BaseAdView {

    public boolean hasAd;
    /**
     * Guards against rendering one load twice. It is reset only when a new ad is received.
     */
    private boolean renderedForLoad;
    private NativeAdViewBinder mNativeAdViewBinder;
    /**
     * This listener is held strongly, unlike the banner view's listener. It is dropped on
     * destroy().
     */
    private AdListener listener;

    /**
     * AMMNativeAdView 인스턴스를 생성하고 광고 포맷을 네이티브로 설정한다.
     *
     * @param context 광고 로딩과 표시에 사용할 컨텍스트
     */
    public AMMNativeAdView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * AMMNativeAdView 인스턴스를 생성한다.
     *
     * @param context 광고 로딩과 표시에 사용할 컨텍스트
     * @param attrs XML 레이아웃 속성
     */
    public AMMNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.hasAd = false;
        this.renderedForLoad = false;

        this.adFormat = "native";
        this.isInterstitial = 0;
    }

    /**
     * Implementation of BaseAdView.loadAdapter
     *
     * @param adapter 로딩할 광고 어댑터
     * @param ctx 광고를 표시할 컨텍스트
     * @return 어댑터 로딩 성공 여부
     */
    @Override
    public boolean loadAdapter(@NonNull AdAdapter adapter, @NonNull Context ctx) {
        // Native adapters load through loadNativeAd, not loadAd.
        return adapter.loadNativeAd(ctx, getAdParentView());
    }

    /**
     * 어댑터 로딩 실패 콜백을 등록된 리스너에 전달한다.
     *
     * @param adapterName 실패 어댑터 식별자
     * @param code 실패 코드
     * @param message 실패 사유 텍스트
     */
    @Override
    public void fireOnAdapterFailed(@NonNull String adapterName, int code, @Nullable String message) {
        hasAd = false;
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
        // The guard is reset before the listener and showAd(), so the new ad can render once.
        renderedForLoad = false;
        hasAd = true;
        if (listener != null) {
            AdNetworkType type = AdNetworkType.fromAdapterName(adapterName);
            if (type == AdNetworkType.UNKNOWN) {
                listener.onReceivedAd(adapterName, this);
            } else {
                listener.onReceivedAd(type, this);
            }
        }
        if (isAttachedToWindow()) {
            showAd();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching after rendering is a no-op because of renderedForLoad.
        showAd();
    }

    /**
     * 현재 어댑터를 닫고 참조를 비운다.
     */
    @Override
    public void closeLastAdapter() {
        closeAdapter(this.currentAdapter, this);
        this.currentAdapter = null;
    }

    /**
     * 핸들러 메시지를 처리하고 롤링 리로드(100)와 어댑터 로딩 타임아웃(102)을 처리한다.
     *
     * @param msg 처리할 핸들러 메시지
     */
    @Override
    public void processHandlerMessage(@NonNull Message msg) {
        // 102 skips the adapter that timed out, and 100 is the rolling reload. Other codes are
        // ignored.
        switch (msg.what) {
            case MSG_TYPE_LOAD_TIMEOUT:
                AdMixerLog.w("AMMNativeAdView", "Adapter load timeout — Skipping to next adapter.");
                if (this.loadingAdapter != null) {
                    if (this.mediationController != null) {
                        // The network is marked failed before closing, so scheduleNext() does not
                        // pick it again.
                        this.mediationController.markNetworkFailed(this.loadingAdapter.getNetworkId());
                    }
                    closeAdapter(this.loadingAdapter, this);
                    this.loadingAdapter = null;
                    if (this.loadingContainer != null) {
                        this.removeView(this.loadingContainer);
                        this.loadingContainer = null;
                    }
                }
                if (this.mediationController != null) {
                    // The chain continues even when no adapter was loading.
                    this.mediationController.scheduleNext();
                }
                break;
            case MSG_TYPE_ADVIEW_RELOAD:
                AdMixerLog.d("AMMNativeAdView", "[Rolling] Reload timer fired — reloading native ad");
                startLoad();
                break;
        }
    }

    /**
     * 광고 이벤트 리스너를 등록한다.
     *
     * @param listener {@link AdListener} 구현체
     */
    @Override
    public void setAdViewListener(@Nullable Object listener) {
        this.listener = (AdListener) listener;
    }

    /**
     * 네이티브 광고 레이아웃 바인더를 지정한다.
     *
     * @param viewBinder 네이티브 광고 뷰에 에셋을 바인딩할 바인더
     */
    public void setViewBinder(@NonNull NativeAdViewBinder viewBinder) {
        this.mNativeAdViewBinder = viewBinder;
    }

    /**
     * 광고 정보에 연결된 네이티브 뷰 바인더를 반환한다.
     *
     * @return 호출 측에 등록된 바인더, 없으면 {@link AdInfo} 에 설정된 바인더, 그마저 없으면 null
     */
    @Nullable
    public NativeAdViewBinder getAdViewBinder() {
        // The view's own binder takes priority over the one in AdInfo.
        if (mNativeAdViewBinder != null) {
            return mNativeAdViewBinder;
        }
        return (adInfo != null) ? adInfo.getAdViewBinder() : null;
    }

    /**
     * 광고 요청이며 이 메서드 사용시 로딩중임을 체크하지 않고 로딩을 한다.
     */
    public void loadAd() {
        startLoad();
    }

    /**
     * 어댑터 시작 이전에 바인더를 광고 정보에 전달한다.
     */
    @Override
    public void startLoad() {
        // At load time an existing AdInfo binder is kept. The view's binder fills it only when it
        // is empty.
        if (mNativeAdViewBinder != null && adInfo != null && adInfo.getAdViewBinder() == null) {
            adInfo.adViewBinder = mNativeAdViewBinder; // Direct move
        }
        super.startLoad();
    }

    /**
     * The binder needs a layout and at least one of the title, icon image or main view ids; a
     * binder with only a title id passes. Otherwise the load fails before any request.
     */
    @Override
    public boolean preStartLoad() {
        NativeAdViewBinder viewBinder = getAdViewBinder();
        String error = null;
        if (viewBinder == null) {
            error = "NativeAdViewBinder not set.";
        } else if (viewBinder.getLayoutId() == 0) {
            error = "NativeAdViewBinder layout id not set.";
        } else if (viewBinder.getTitleId() == 0 && viewBinder.getIconImageId() == 0 && viewBinder.getMainViewId() == 0) {
            error = "NativeAdViewBinder (title or iconImage or mainView) is not set. (title or iconImage or mainView) is required";
        }
        if (error != null) {
            AdMixerLog.e("AMMNativeAdView", error);
            fireOnAdapterFailed("SDK", ErrorCode.INIT_FAILED.getCode(), error);
            return false;
        }
        return true;
    }

    @Deprecated
    public void loadNativeAd() {
        loadAd();
    }

    /**
     * 로딩된 광고를 화면에 표시한다. 해당 컨테이너에 같은 광고로드를 2번 이상하는 것을 체크한다.
     */
    @Override
    @Deprecated 
    public void showAd() {
        if (renderedForLoad) {
            return;
        }
        if (currentAdapter == null) {
            AdMixerLog.w("AMMNativeAdView", "[SKIP] showAd() called but currentAdapter is null.");
            return;
        }
        // Without an Activity nothing is marked rendered, so a later showAd() can retry.
        Activity activity = CommonUtils.findActivity(getContext());
        if (activity == null) {
            AdMixerLog.w("AMMNativeAdView", "[SKIP] showAd() failed: Could not find valid Activity context.");
            return;
        }

        View adView = currentAdapter.getView();
        if (adView != null) {
            // The child is removed from its old parent before being added here, since addView
            // rejects a view that still has a parent. removeAllViews drops the previous ad.
            if (adView.getParent() != this) {
                // 다른 곳에 붙어있다면 빼고, 자신에게 추가
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                this.removeAllViews();
                this.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
            adView.setVisibility(VISIBLE);
        } else {
            // 어댑터 뷰가 null 이어도 자식 뷰가 이미 추가되어 있으면 노출 진행
            if (this.getChildCount() == 0) {
                AdMixerLog.e("AMMNativeAdView", "[ERR] showAd() failed: Adapter view is null and no children found.");
                return;
            }
            AdMixerLog.d("AMMNativeAdView", "currentAdapter.getView() is null, but children exist. Proceeding to show.");
        }
        // The flag is set last, so any early return above leaves the ad renderable.
        notifyShowing();
        currentAdapter.show(activity);
        this.setVisibility(VISIBLE);
        renderedForLoad = true;
    }

    /**
     * AX 이벤트 수신을 로그로만 남기고 무시한다.
     * @param obj AdEvent receiver 객체
     * @param event AdEvent 설명
     * @param code optional integer param(commonly failed error)
     * @param message optional String who describe detail(commonly failed msg)
     */
    @Override
    public void responseAXEvent(@Nullable Object obj, @NonNull String event, @Nullable Integer code, @Nullable Object message) {
        // Base Template Method(fireOnAdReceived/fireOnAdapterFailed)
        // 로 리스너가 이미 호출되므로, 중복 호출은 무시한다.
        AdMixerLog.d("AMMNativeAdView", "responseAXEvent received: " + event + " (Ignored to prevent duplication)");
    }

    /**
     * 광고 리소스를 정리하고 리스너를 해제한다.
     */
    @Override
    public void stop() {
        destroy();
    }

    /**
     * 리소스 정리, 리스너 해제, {@code super.destroy()} 호출 전 상태 초기화.
     *
     * @deprecated BaseAdView template method. Use {@link #stop()} instead.
     */
    @Override
    @Deprecated
    public void destroy() {
        // The reload timer is stopped before super.destroy() so it cannot fire into a torn-down
        // view.
        stopReloadTimer(); // 광고 전용 리로드 타이머 정리 — super 보다 먼저
        this.hasAd = false;
        this.listener = null;
        super.destroy();
    }

    /**
     * 네이티브 광고 impression 발생 시 이벤트 전송.
     */
    @Override
    public void onNativeAdShown(@NonNull String adNetworkTag) {
        // DISPLAYED and the reload timer follow the adapter's impression, not showAd().
        super.onNativeAdShown(adNetworkTag);
        onEventAd(this, AdEvent.DISPLAYED);
        // 임프레션 확정 지점에 광고 전용 리로드 타이머를 시작한다.
        scheduleReloadOnImpression();
    }

    /**
     * 광고 이벤트를 등록된 리스너로 전달한다.
     *
     * @param obj 이벤트를 발생시킨 출처 객체
     * @param event 전달할 광고 이벤트
     */
    @Override
    public void onEventAd(@Nullable Object obj, @NonNull AdEvent event) {
        if (listener != null) {
            AdListener.dispatchEvent(listener, event, null);
        }
    }

}
