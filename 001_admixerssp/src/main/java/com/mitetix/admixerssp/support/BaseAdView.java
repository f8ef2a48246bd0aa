/*
 * Hosts an ad slot as a view and drives one load cycle at a time: startLoad checks foreground
 * state and reload limits, waits for the server config if needed, then realStartLoad and
 * loadModule create a MediationController that hands adapters to this view one by one. A loading
 * adapter gets a hidden container and a timeout message. On success its view is moved into this
 * layout and it becomes currentAdapter; on failure the controller is asked for the next adapter. A
 * handler shared by all paths carries the reload, load-timeout and config-timeout messages, and an
 * AdStateMachine tracks IDLE, LOADING, READY, SHOWING, ERROR and DESTROYED. Impression and click
 * logs are sent at most once per cycle.
 */
package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.ads.AdEvent;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.ads.RewardInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.AdTrace;
import com.mitetix.admixerssp.common.ServerConfigListener;
import com.mitetix.admixerssp.common.debug.AdEventLogger;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.di.ComponentProvider;
import com.mitetix.admixerssp.di.ComponentRegistry;
import com.mitetix.admixerssp.domain.model.AdState;
import com.mitetix.admixerssp.mediation.AdAdapter;
import com.mitetix.admixerssp.mediation.SafeAdAdapterListener;
import com.mitetix.admixerssp.presentation.base.WeakMessageHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class BaseAdView extends RelativeLayout
        implements ServerConfigListener, AdAdapter.AdAdapterListener, MediationCallback,
                   AdViewHost {

    /**
     * Message codes posted on handler; processHandlerMessage dispatches on them, and removing a
     * code cancels that pending timer.
     */
    protected static final int MSG_TYPE_ADVIEW_RELOAD  = 100;
    protected static final int MSG_TYPE_DELAYED_STOP   = 101;
    protected static final int MSG_TYPE_LOAD_TIMEOUT   = 102;
    protected static final int MSG_TYPE_CONFIG_TIMEOUT = 103;

    /**
     * How long startLoad waits for the server config before MSG_TYPE_CONFIG_TIMEOUT reports a
     * failed load.
     */
    private static final long CONFIG_WAIT_TIMEOUT_MS = 10_000L;

    /**
     * Reloads counted without an impression before startLoad gives up with NO_ADS; notifyShowing
     * resets the count.
     */
    private static final int MAX_SLOT_RELOADS = 5;
    /**
     * Minimum gap between two counted reloads; a faster call is postponed by the remaining part of
     * this gap.
     */
    private static final long RELOAD_BACKOFF_MS = 1_000L;

    protected String adFormat = "";
    public int isInterstitial = 0;
    protected Context mContext;
    protected final Handler handler = new WeakMessageHandler(this);

    /**
     * Set when a rolling banner's reload is skipped because the app was in the background, so
     * onResume can start the load again.
     */
    private boolean rollingSuppressedByBackground = false;

    /**
     * Hidden layout added while an adapter loads; the adapter's view is moved out of it into this
     * view once the ad is received.
     */
    protected RelativeLayout loadingContainer;
    /**
     * loadingAdapter is the adapter still loading; currentAdapter is the one whose ad was received
     * and may be shown.
     */
    protected AdAdapter loadingAdapter;
    protected AdAdapter currentAdapter;
    protected MediationController mediationController;
    /**
     * isLoadedStart is true once a load cycle has begun; isProcessFinished is false only while
     * that cycle waits for an adapter result.
     */
    protected boolean isLoadedStart = false;
    protected boolean isProcessFinished = true;
    protected boolean isConfigLoaded = false;
    protected boolean isConfigLoading = false;
    protected boolean isBannerLoaded = false;
    private boolean isClickLogSent = false;
    private boolean isDestroying = false;
    private boolean isImpressionLogSent = false;
    private boolean pendingConfigStart = false;

    /**
     * Network ids that failed in earlier reloads of this slot, collected in startLoad and passed
     * to the next MediationController.
     */
    private final Set<Integer> slotFailedNetworkIds = new HashSet<>();
    private int slotReloadAttempts = 0;
    private long lastFailedReloadMs = 0L;

    private boolean reloadBackoffScheduled = false;

    /**
     * Start time in elapsedRealtimeNanos of the current adapter load; 0 means no load is being
     * timed.
     */
    private long adapterLoadStartedAtNs = 0L;

    protected AdViewLifecycleObserver lifecycleDelegate;
    protected ComponentProviderHolder trackingDelegate;
    protected AdViewRef mediationDelegate;
    protected ReportButtonDelegate reportButtonDelegate;

    /**
     * Defaults to the global registry; setComponentProvider replaces it, and setAdInfo reads the
     * use cases from whichever provider is set at that point.
     */
    @NonNull
    private ComponentProvider componentProvider = ComponentRegistry.getInstance();

    @Nullable
    private ImpressionReporter cachedTrackingUseCase;
    @Nullable
    private ConfigRequestPair cachedMediationUseCase;
    @Nullable
    private AdUnitPortionChecker cachedConfigUseCase;

    protected AdStateMachine stateMachine;
    protected AdInfo adInfo;

    /**
     * Both constructors build the same four delegates; trackingDelegate receives the provider held
     * at construction time.
     */
    public BaseAdView(Context context) {
        super(context);
        lifecycleDelegate = new AdViewLifecycleObserver(this);
        trackingDelegate = new ComponentProviderHolder(componentProvider);
        mediationDelegate = new AdViewRef(this);
        reportButtonDelegate = new ReportButtonDelegate();
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lifecycleDelegate = new AdViewLifecycleObserver(this);
        trackingDelegate = new ComponentProviderHolder(componentProvider);
        mediationDelegate = new AdViewRef(this);
        reportButtonDelegate = new ReportButtonDelegate();
    }

    public abstract boolean loadAdapter(AdAdapter adapter, Context context);

    public abstract void fireOnAdapterFailed(String adapterName, int code, String message);

    public void fireOnShowFailed(@NonNull String adapterName, int code, @NonNull String message) {}

    public abstract void fireOnAdReceived(String adapterName);

    public abstract void closeLastAdapter();

    /**
     * Runs on the handler's thread for the codes below; any other code is ignored.
     */
    public void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_TYPE_ADVIEW_RELOAD:
                AdMixerLog.d("BaseAdView", "[Rolling] Reload timer fired — restarting ad load");
                startLoad();
                break;
            // The adapter took too long: its network is marked failed, it and its hidden container
            // are removed, and mediation moves on to the next adapter.
            case MSG_TYPE_LOAD_TIMEOUT: {
                AdMixerLog.w("BaseAdView", "Adapter load timeout — Skipping to next adapter.");
                if (loadingAdapter != null) {
                    if (mediationController != null)
                        mediationController.markNetworkFailed(loadingAdapter.getNetworkId());

                    closeAdapter(loadingAdapter, this);
                    loadingAdapter = null;
                    if (loadingContainer != null) {
                        removeView(loadingContainer);
                        loadingContainer = null;
                    }
                }
                if (mediationController != null)
                    mediationController.scheduleNext();
                break;
            }
            // Acts only if startLoad is still waiting for the config; onServerConfigReady clears
            // pendingConfigStart, so a late timeout after the config arrived does nothing.
            case MSG_TYPE_CONFIG_TIMEOUT: {
                if (pendingConfigStart) {
                    pendingConfigStart = false;
                    isConfigLoading = false;
                    isConfigLoaded = false;
                    isLoadedStart = false;
                    isProcessFinished = true;
                    if (stateMachine != null) stateMachine.transitionTo(AdState.ERROR);
                    AdMixerLog.w("BaseAdView", "[FAIL] SDK config wait timed out (%dms) — notifying load failure.",
                            CONFIG_WAIT_TIMEOUT_MS);
                    fireOnAdapterFailed("SDK", ErrorCode.CONFIG_LOAD_FAILED.getCode(),
                            "Server config not available (timeout).");
                }
                break;
            }
        }
    }

    public void stopLoadTimeoutTimer() {
        handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
    }

    /**
     * Returns the ad unit's reload interval in milliseconds, for example 30 seconds gives 30000; a
     * missing unit or an interval of zero or less gives 0, which turns reloading off.
     */
    public long getServerReloadDelayMs() {
        if (adInfo == null) return 0L;
        AdUnit adUnit = AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        long expirySec = (adUnit != null) ? adUnit.reloadIntervalSec : 0L;
        return expirySec > 0 ? expirySec * 1_000L : 0L;
    }

    /**
     * After an impression a new reload is armed with the plain server interval; with an interval
     * of 0 no timer is set and any earlier one is left in place.
     */
    public void scheduleReloadOnImpression() {
        long delay = getServerReloadDelayMs();
        if (delay > 0) {
            stopReloadTimer();
            startReloadTimer(delay);
        }
    }

    /**
     * After a failure the reload waits at least 5 seconds: an interval of 2 seconds gives 5000 ms,
     * one of 60 seconds gives 60000 ms; nothing is scheduled when the view is detached or
     * reloading is off.
     */
    public void scheduleReloadOnFailure() {
        if (adInfo == null) return;
        if (!isAttachedToWindow()) return;
        long expiryMs = getServerReloadDelayMs();
        if (expiryMs <= 0) return;
        long delay = Math.max(expiryMs, 5_000L);
        stopReloadTimer();
        startReloadTimer(delay);
    }

    /**
     * Cancels first, so at most one reload message is ever pending; a delay of zero or less leaves
     * no timer at all.
     */
    public void startReloadTimer(long delayMs) {
        stopReloadTimer();
        if (delayMs <= 0) return;
        handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_ADVIEW_RELOAD), delayMs);
    }

    public void stopReloadTimer() {
        handler.removeMessages(MSG_TYPE_ADVIEW_RELOAD);
    }

    /**
     * Hook for subclasses; returning false ends startLoad after any previous load was torn down
     * but before a new one begins.
     */
    public boolean preStartLoad() {
        return true;
    }

    public abstract void setAdViewListener(@Nullable Object listener);

    /**
     * Reads the state under the state machine's lock, so the check matches the state other threads
     * see when they also lock it.
     */
    public boolean canShowAd() {
        if (stateMachine == null) return false;
        synchronized (stateMachine) {
            return stateMachine.getState() == AdState.READY;
        }
    }

    /**
     * Only a READY ad with a current adapter is shown; the adapter's show() result decides between
     * moving to SHOWING and reporting a show failure.
     */
    public void showAd(@NonNull Activity activity) {
        if (!canShowAd()) {
            AdMixerLog.w("BaseAdView", "showAd ignored: Ad not ready. State=" +
                    (stateMachine != null ? stateMachine.getState() : "NULL"));
            return;
        }
        if (currentAdapter == null) {
            AdMixerLog.w("BaseAdView", "showAd ignored: currentAdapter is null.");
            return;
        }

        // Registers this unit as the ad being shown in the AdMixer singleton before the adapter
        // opens it.
        AdMixer.getInstance().setCurrentAdInfo(adInfo);
        AdMixerLog.d("BaseAdView", "Calling currentAdapter.show() for " + currentAdapter.getAdapterName());

        if (currentAdapter.show(activity)) {
            notifyShowing();
        } else {
            AdMixerLog.w("BaseAdView", "[SKIP] currentAdapter.show() returned false: %s",
                    currentAdapter.getAdapterName());
            fireOnShowFailed(currentAdapter.getAdapterName(), ErrorCode.ADAPTER_ERROR.getCode(),
                    "Adapter show() returned false.");
        }
    }

    /**
     * Same checks as above, using the Activity found from this view's context.
     */
    public void showAd() {
        if (!canShowAd()) {
            AdMixerLog.w("BaseAdView", "showAd ignored: Ad not ready. State=" +
                    (stateMachine != null ? stateMachine.getState() : "NULL"));
            return;
        }
        Activity activity = CommonUtils.findActivity(getContext());
        if (activity != null) {
            showAd(activity);
        } else {
            AdMixerLog.w("BaseAdView", "showAd ignored: Could not find valid Activity context.");
        }
    }

    public abstract void onEventAd(Object view, AdEvent event);

    /**
     * Default form for subclasses that do not handle rewards: a non-null rewardInfo is logged and
     * dropped and only the event is passed on.
     */
    public void onEventAd(Object view, AdEvent event, @Nullable RewardInfo rewardInfo) {
        if (rewardInfo != null) {
            AdMixerLog.w("BaseAdView",
                    "RewardInfo dropped — %s does not override onEventAd(view, event, rewardInfo)",
                    getClass().getSimpleName());
        }
        onEventAd(view, event);
    }

    public void responseAXEvent(Object view, @NonNull String event, Integer type, Object data) {}

    public void onAdClicked() {}

    /**
     * Moves the view to a new ad unit: the config listener is moved from the old unit id to the
     * new one and a fresh state machine replaces the old one, so any earlier state is lost.
     */
    public void setAdInfo(@Nullable AdInfo adInfo) {
        final String unitId = adInfo != null ? adInfo.getAdUnitId() : "NULL";
        AdMixerLog.d("BaseAdView", "[STEP-TRACE: UI] setAdInfo: %s", unitId);

        if (this.adInfo != null && this.adInfo.getAdUnitId() != null) {
            AdMixer.getInstance().removeServerConfigListener(this.adInfo.getAdUnitId(), this);
        }

        this.adInfo = adInfo;
        // A null adInfo still gets a state machine, labelled with the text NULL.
        this.stateMachine = new AdStateMachine(unitId);

        // These lookups use the current componentProvider, so setComponentProvider must be called
        // before this method to take effect here.
        this.cachedTrackingUseCase = componentProvider.get(ImpressionReporter.class);
        this.cachedMediationUseCase = componentProvider.get(ConfigRequestPair.class);
        this.cachedConfigUseCase = componentProvider.get(AdUnitPortionChecker.class);

        if (adInfo != null && adInfo.getAdUnitId() != null) {
            AdMixer.getInstance().addServerConfigListener(adInfo.getAdUnitId(), this);
        }
        // Binds lifecycleDelegate to the lifecycle of the context, so onResume and onPause can
        // reach this view.
        if (lifecycleDelegate != null) {
            lifecycleDelegate.registerWithLifecycle(getContext());
        }
    }

    public void setComponentProvider(@NonNull ComponentProvider provider) {
        this.componentProvider = provider;
    }

    public boolean isLoadOnly() {
        return true;
    }

    @Deprecated
    public void startLoad(boolean isLoadOnly) {
        startLoad();
    }

    /**
     * Begins a load cycle; each early return leaves the current state unchanged. Order matters:
     * the log flags and all pending handler work are cleared first, then foreground, state, input
     * and reload limits are checked, then the old mediation is torn down before a new one starts.
     */
    public void startLoad() {
        isClickLogSent = false;
        isImpressionLogSent = false;

        // Removes every pending message and runnable at once: reload timer, load and config
        // timeouts and any backoff retry.
        handler.removeCallbacksAndMessages(null);

        boolean removed = false;
        Context ctx = getContext();
        // The foreground check is skipped when getSdkBg() returns 1; otherwise the app's own
        // process must be foreground or visible and the screen must not be locked.
        if (ctx != null && AdMixer.getInstance().getSdkBg() != 1) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    String myPkg = ctx.getPackageName();
                    boolean isForeground = false;
                    for (ActivityManager.RunningAppProcessInfo proc : processes) {
                        if ((proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                                proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) && 
                                proc.processName.equals(myPkg)) {

                            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                            // a locked screen counts as background
                            isForeground = km == null || !km.inKeyguardRestrictedInputMode();
                            break;
                        }
                    }
                    
                    if (!isForeground) {
                        removed = true;
                        AdMixerLog.d("BaseAdView", "[SKIP] startLoad: App is in background or lock screen.");
                        // Only rolling banners, those with a reload interval, are remembered for
                        // restart in onResume; an interstitial load started in the background is
                        // just dropped.
                        if (isInterstitial == 0 && getServerReloadDelayMs() > 0) {
                            rollingSuppressedByBackground = true;
                        }
                    }
                }
            }
        }
        if (removed) return;

        AdState smState = stateMachine != null ? stateMachine.getState() : null;

        // A load in progress, or an interstitial on screen, blocks a new load unless the cycle is
        // still waiting for the server config.
        if ((smState == AdState.LOADING || (smState == AdState.SHOWING && isInterstitial == 1)) && !isConfigLoading) {
            AdMixerLog.w("BaseAdView", "[SKIP] startLoad() called while already %s", smState);
            return;
        }

        AdMixerLog.d("BaseAdView", "[STEP-TRACE: UI] startLoad");

        if (adInfo == null || adInfo.getAdUnitId() == null || adInfo.getAdUnitId().isEmpty()) {
            fireOnAdapterFailed("SDK", -2147483646, "AdInfo or AdUnitId is missing.");
            return;
        }

        if (AdMixer.getInstance().getMediaKey() == null) {
            fireOnAdapterFailed("SDK", ErrorCode.INIT_FAILED.getCode(), "SDK not initialized.");
            return;
        }

        AdEventLogger.getInstance()
                .log(adInfo.getAdUnitId(), adFormat, "SDK",
                     "REQUEST", 0, "isLoadOnly=true");

        // Reload path: a previous cycle exists. It is refused while still waiting for a result or
        // while a loaded ad is READY.
        if (isLoadedStart && mediationController != null) {
            if (!isProcessFinished) {
                AdMixerLog.w("BaseAdView", "[SKIP] startLoad: previous load still in progress (isProcessFinished=false). Use isLoading() to check before calling.");
                return;
            }
            AdState state = stateMachine != null ? stateMachine.getState() : null;
            if (state == AdState.READY) {
                AdMixerLog.w("BaseAdView", "Ad already READY — ignoring reload. " +
                        "Call showXxx() to display the loaded ad.");
                return;
            }
            // A banner already SHOWING may reload freely; other states count as reloads after no
            // impression and pass the throttle and the cap below.
            if (state != AdState.SHOWING) {

                long nowMs = SystemClock.elapsedRealtime();
                long sinceLastFailMs = nowMs - lastFailedReloadMs;
                // Example: last counted reload at 10000 ms and now 10400 ms gives sinceLastFailMs
                // 400, so a single retry is posted 600 ms later; further calls inside the gap only
                // return.
                if (lastFailedReloadMs > 0 && sinceLastFailMs < RELOAD_BACKOFF_MS) {
                    if (!reloadBackoffScheduled) {
                        reloadBackoffScheduled = true;
                        long backoffMs = RELOAD_BACKOFF_MS - sinceLastFailMs;
                        AdMixerLog.w("BaseAdView",
                                "Rapid reload throttled — backoff %dms (no-delay loop guard).", backoffMs);
                        handler.postDelayed(() -> {
                            reloadBackoffScheduled = false;
                            startLoad();
                        }, backoffMs);
                    }
                    return;
                }

                // Every counted reload sets this time, so two counted reloads are always at least
                // RELOAD_BACKOFF_MS apart.
                lastFailedReloadMs = nowMs;

                // The first five counted reloads go through and the sixth aborts; all counters are
                // cleared so a later startLoad begins a fresh count.
                if (slotReloadAttempts >= MAX_SLOT_RELOADS) {
                    AdMixerLog.w("BaseAdView",
                            "Max slot reloads(%d) reached without impression — aborting.",
                            MAX_SLOT_RELOADS);
                    slotReloadAttempts = 0;
                    slotFailedNetworkIds.clear();
                    lastFailedReloadMs = 0;
                    reloadBackoffScheduled = false;
                    mediationController.destroy();
                    mediationController = null;
                    isLoadedStart = false;
                    isProcessFinished = true;
                    fireOnAdapterFailed("SDK", ErrorCode.NO_ADS.getCode(),
                            "No ad filled after repeated reloads.");
                    return;
                }
                slotReloadAttempts++;

                // The controller reports failures as a comma-separated string; for example "3,
                // 7,x,0" adds 3 and 7, while text that is not a number and ids of zero or less are
                // skipped.
                if (mediationController != null) {
                    String failedIds = mediationController.getFailedNetworkIds();
                    if (failedIds != null && !failedIds.isEmpty()) {
                        for (String fid : failedIds.split(",")) {
                            try {
                                int fnid = Integer.parseInt(fid.trim());
                                if (fnid > 0) slotFailedNetworkIds.add(fnid);
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
            }
            // The old controller and any adapter still loading are closed before a new cycle, and
            // the report button of the last ad is removed.
            mediationController.destroy();
            mediationController = null;
            if (loadingAdapter != null) {
                closeAdapter(loadingAdapter, this);
                loadingAdapter = null;
            }
            View reportBtn = findViewWithTag("admixer_report_button");
            if (reportBtn != null) removeView(reportBtn);
            isLoadedStart = false;
            isConfigLoading = false;
        }

        if (!preStartLoad()) return;
        isProcessFinished = false;

        // Without a cached ad unit the load waits for the server config: the listener is
        // registered, a config fetch is requested and the config timeout is armed;
        // onServerConfigReady continues with realStartLoad.
        if (AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()) == null) {
            isConfigLoading = true;
            isConfigLoaded = false;
            pendingConfigStart = true;
            if (adInfo.getAdUnitId() != null) {
                AdMixer.getInstance().addServerConfigListener(adInfo.getAdUnitId(), this);
            }
            if (cachedConfigUseCase != null) {
                cachedConfigUseCase.ensureWarmedUp(adInfo.getAdUnitId());
            }
            AdMixer.getInstance().loadConfig(5);
            isLoadedStart = true;
            if (stateMachine != null) stateMachine.transitionTo(AdState.LOADING);
            handler.removeMessages(MSG_TYPE_CONFIG_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_TYPE_CONFIG_TIMEOUT, CONFIG_WAIT_TIMEOUT_MS);
        } else {
            isConfigLoaded = true;
            isConfigLoading = false;
            isLoadedStart = true;
            realStartLoad();
        }
    }

    /**
     * Starts mediation once the config is present; it tears down any leftover controller and
     * loading adapter first, so two controllers never run for one view.
     */
    public void realStartLoad() {
        if (mediationController != null) {
            mediationController.destroy();
            mediationController = null;
        }
        if (loadingAdapter != null) {
            closeAdapter(loadingAdapter, this);
            loadingAdapter = null;
        }

        if (stateMachine != null) stateMachine.transitionTo(AdState.LOADING);

        // Format and isInterstitial are taken from the config before the rolling count and the
        // controller use them.
        syncPropertiesWithServerConfig();

        AdUnit adUnit = AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        if (adUnit != null && adUnit.networks != null && !adUnit.networks.isEmpty()) {
            // When the first network's request type is 2, the stored rolling count for this unit
            // goes up by one on each load.
            if (adUnit.networks.get(0).getNetworkReqType() == 2) {
                ConfigCallback configCb = componentProvider.get(ConfigCallback.class);
                if (configCb != null) {
                    String unitId = adInfo.getAdUnitId();
                    int nCount = configCb.getTotalRollingCount(unitId) + 1;
                    configCb.saveTotalRollingCount(nCount, adInfo.getAdUnitId());
                }
            }
        }

        AdMixer.getInstance().increaseAdSerial(adUnit);
        loadModule();
    }

    /**
     * Fully resets the slot: flags, reload counters and failed ids, every handler message, the
     * loading adapter and the controller. currentAdapter is left in place, and the state returns
     * to IDLE unless already DESTROYED.
     */
    public void stopLoad() {
        isLoadedStart = false;
        isProcessFinished = true;
        isConfigLoading = false;
        pendingConfigStart = false;

        slotReloadAttempts = 0;
        lastFailedReloadMs = 0L;
        reloadBackoffScheduled = false;
        slotFailedNetworkIds.clear();

        stopLoadTimeoutTimer();
        handler.removeCallbacksAndMessages(null);

        if (loadingAdapter != null) {
            closeAdapter(loadingAdapter, this);
            loadingAdapter = null;
        }

        if (mediationController != null) {
            mediationController.destroy();
            mediationController = null;
        }
        if (stateMachine != null) {
            AdState currentState;
            synchronized (stateMachine) { currentState = stateMachine.getState(); }
            if (currentState != AdState.DESTROYED) {
                stateMachine.transitionTo(AdState.IDLE);
            }
        }
    }

    /**
     * Acts only while LOADING. Unlike stopLoad it cancels only the load timeout and keeps
     * currentAdapter and the reload counters, so an ad already on screen stays.
     */
    public void cancelLoad() {
        if (stateMachine == null) return;
        AdState state;
        synchronized (stateMachine) { state = stateMachine.getState(); }
        if (state != AdState.LOADING) return;

        pendingConfigStart = false;
        isLoadedStart = false;
        isProcessFinished = true;
        isConfigLoading = false;
        stopLoadTimeoutTimer();

        if (loadingAdapter != null) {
            closeAdapter(loadingAdapter, this);
            loadingAdapter = null;
        }
        if (mediationController != null) {
            mediationController.destroy();
            mediationController = null;
        }
        stateMachine.transitionTo(AdState.IDLE);
        AdMixerLog.d("BaseAdView", "cancelLoad: in-flight load cancelled (showing ad preserved if any).");
    }

    /**
     * The ad is on screen: the reload cap, backoff and failed-network list all start over, since
     * an impression ends the run of failed reloads.
     */
    public void notifyShowing() {
        if (stateMachine != null) stateMachine.transitionTo(AdState.SHOWING);
        slotReloadAttempts = 0;
        lastFailedReloadMs = 0;
        reloadBackoffScheduled = false;
        slotFailedNetworkIds.clear(); 
        if (adInfo == null) return;

        AdEventLogger.getInstance().log(
                adInfo.getAdUnitId(), adFormat,
                currentAdapter != null ? currentAdapter.getAdapterName() : "Unknown",
                "IMPRESSION", 0, null);

        // Trace logging only; any Throwable thrown here is caught so it cannot stop the show path.
        try {
            AdAdapter adapter = currentAdapter;

            if (adapter != null) {
                AdTrace trace = adapter.getAdTrace();

                if (trace != null) {
                    if (trace.hasNetworkIdentifiers()) {
                        AdMixerLog.i("BaseAdView", "[TRACE] impression %s", trace);
                    } else {
                        AdMixerLog.d("BaseAdView", "[TRACE] impression %s (no network identifiers available)", trace);
                    }
                }
            }
        } catch (Throwable t) {}
    }

    /**
     * Sends the impression at most once per load cycle; startLoad clears the flag.
     */
    public void sendImpressionLog(@Nullable AdUnit unit) {
        if (unit == null || trackingDelegate == null) return;

        if (isImpressionLogSent) return;
        isImpressionLogSent = true;
        syncPropertiesWithServerConfig();

        // A winningNetworkId of zero or less means no winner was recorded. The current adapter's
        // id is used instead, and an id of zero or less is sent as null.
        int networkId = (unit.winningNetworkId <= 0 && currentAdapter != null)
                ? currentAdapter.getNetworkId() : unit.winningNetworkId;
        // Example: winningNetworkId 0 with a current adapter of network 12 sends "12"; if both are
        // 0 the id is sent as null.
        String networkIdStr = (networkId > 0) ? String.valueOf(networkId) : null;

        String nFail = (mediationController != null) ? mediationController.getFailedNetworkIds() : null;
        String nAvail = (mediationController != null) ? mediationController.getAvailableNetworkIds() : null;

        String unitId = unit.getAdUnitId();
        String fmt = adFormat;
        int interstitial = isInterstitial;

        ImpressionReporter trackingUseCase = trackingDelegate.componentProvider.get(ImpressionReporter.class);
        if (trackingUseCase != null) {
            AdMixerLog.d("AdViewTrackingDelegate",
                    "[ACTION] Send Impression Log — unit=" + unitId + " network=" + networkId
                            + " nSucc=" + networkIdStr + " nFail=" + nFail);
            // The report uses the unit read again from the SDK cache, not the unit passed in, and
            // logs an error when the cache no longer has it.
            AdUnit serverAdUnit = AdMixer.getInstance().getAdUnit(unitId);
            if (serverAdUnit != null) {
                trackingUseCase.reportImpression(serverAdUnit, fmt, interstitial, networkIdStr, nFail, nAvail);
            } else {
                AdMixerLog.e("AdViewTrackingDelegate",
                    "[ERR] Failed to send Impression Log: AdUnit is null for ID " + unitId);
            }
        }
    }

    /**
     * Sends the click at most once per load cycle; the id of the adapter that filled is sent only
     * when it is above 0.
     */
    public void sendClickLog() {
        if (trackingDelegate == null || adInfo == null) return;

        if (isClickLogSent) return;
        isClickLogSent = true;
        syncPropertiesWithServerConfig();
        String successIdStr = (currentAdapter != null && currentAdapter.getNetworkId() > 0)
                ? String.valueOf(currentAdapter.getNetworkId())
                : null;

        String nFail = (mediationController != null) ? mediationController.getFailedNetworkIds() : null;
        String nAvail = (mediationController != null) ? mediationController.getAvailableNetworkIds() : null;

        String unitId = adInfo.getAdUnitId();
        String fmt = adFormat;
        int interstitial = isInterstitial;
        int networkId = currentAdapter != null ? currentAdapter.getNetworkId() : 0;

        ImpressionReporter trackingUseCase = trackingDelegate.componentProvider.get(ImpressionReporter.class);
        if (trackingUseCase != null) {
            AdMixerLog.d("AdViewTrackingDelegate",
                    "[ACTION] Send Click Log — unit=" + unitId + " network=" + networkId
                            + " nSucc=" + successIdStr + " nFail=" + nFail);

            AdUnit serverAdUnit = AdMixer.getInstance().getAdUnit(unitId);
            if (serverAdUnit != null) {
                // Both the stored winning network id and the current adapter's id go into the
                // click request.
                trackingUseCase.repo.sendClick(serverAdUnit.getAdUnitId(), fmt, interstitial, serverAdUnit.winningNetworkId, successIdStr, nFail, nAvail);
            } else {
                AdMixerLog.e("AdViewTrackingDelegate",
                    "[ERR] Failed to send Click Log: AdUnit is null for ID " + unitId);
            }
        }

        AdEventLogger.getInstance().log(adInfo.getAdUnitId(), adFormat,
                currentAdapter != null ? currentAdapter.getAdapterName() : "Unknown",
                "CLICK", 0, null);
    }

    /**
     * Does nothing until the unit's config is cached, so values set on the view stay in use until
     * then.
     */
    public void syncPropertiesWithServerConfig() {
        if (adInfo == null) return;
        AdUnit adUnit = AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        if (adUnit != null) {
            // Server config overrides any format or isInterstitial value set on the view.
            // isInterstitial takes the unit's fullscreen flag.
            adFormat      = adUnit.format;
            isInterstitial = adUnit.fullscreen;
        }
    }

    /**
     * Passes the resume to the shown adapter and restarts a rolling load that was skipped while
     * the app was in the background.
     */
    public void onResume() {
        if (currentAdapter != null) currentAdapter.onResume();
        if (rollingSuppressedByBackground) {
            rollingSuppressedByBackground = false;
            AdMixerLog.d("BaseAdView", "[Rolling] Resuming reload suppressed by background.");
            startLoad();
        }
    }

    public void onPause() {
        if (currentAdapter != null) currentAdapter.onPause();
    }

    public void onBeforeDestroy() {}

    public void stop() {
        destroy();
    }

    /**
     * Runs once: the isDestroying flag and the DESTROYED state both stop repeat calls. stopLoad
     * runs before the state becomes DESTROYED, so its IDLE step still applies first.
     */
    @Deprecated
    public void destroy() {
        if (isDestroying) return;
        if (stateMachine != null) {
            AdState state;
            synchronized (stateMachine) { state = stateMachine.getState(); }
            if (state == AdState.DESTROYED) return;
        }
        isDestroying = true;

        onBeforeDestroy();
        stopLoad();

        if (lifecycleDelegate != null && lifecycleDelegate.getLifecycleOwner() != null) {
            lifecycleDelegate.getLifecycleOwner().getLifecycle().removeObserver(lifecycleDelegate);
            lifecycleDelegate.setLifecycleOwner(null);
        }
        if (stateMachine != null) stateMachine.transitionTo(AdState.DESTROYED);

        if (adInfo != null)
            AdMixer.getInstance().removeServerConfigListener(adInfo.getAdUnitId(), this);

        // The shown adapter gets onDestroy before its view and listener are removed, then the
        // cached use cases and child views are dropped.
        if (currentAdapter != null) {
            currentAdapter.onDestroy();
            closeAdapter(currentAdapter, this);
            currentAdapter = null;
        }
        if (mediationController != null) {
            mediationController.destroy();
            mediationController = null;
        }

        cachedTrackingUseCase = null;
        cachedMediationUseCase = null;
        cachedConfigUseCase = null;

        removeAllViews();
        mContext = null;
    }

    /**
     * Detaching clears all handler work, including a pending reload, and the lifecycle and config
     * registrations; onAttachedToWindow sets them up again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
        stopLoadTimeoutTimer();
        if (lifecycleDelegate != null && lifecycleDelegate.getLifecycleOwner() != null) {
            lifecycleDelegate.getLifecycleOwner().getLifecycle().removeObserver(lifecycleDelegate);
            lifecycleDelegate.setLifecycleOwner(null);
        }
        if (adInfo != null && adInfo.getAdUnitId() != null)
            AdMixer.getInstance().removeServerConfigListener(adInfo.getAdUnitId(), this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adInfo != null && adInfo.getAdUnitId() != null) {
            AdMixer.getInstance().addServerConfigListener(adInfo.getAdUnitId(), this);
            
            if (lifecycleDelegate != null) {
                lifecycleDelegate.registerWithLifecycle(getContext());
            }
            
            AdState state = stateMachine != null ? stateMachine.getState() : null;

            // A banner that was SHOWING when detached gets its reload timer back on reattach,
            // since detaching removed it.
            if (isInterstitial == 0 && state == AdState.SHOWING) scheduleReloadOnImpression();
        }
    }

    /**
     * Hides the adapter's view, takes it out of whatever parent holds it, closes the adapter and
     * detaches its listener so it no longer reports to this view.
     */
    public void closeAdapter(@Nullable AdAdapter adapter, @Nullable ViewGroup container) {
        if (adapter == null) return;
        View view = adapter.getView();
        if (view != null) {
            view.setVisibility(View.GONE);
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        adapter.closeAdapter();
        adapter.setAdAdapterListener(null);
    }

    /**
     * A network answer arrived, so the load timeout for the current adapter is cancelled.
     */
    @Override
    public void onHttpResponseReceived(@NonNull String networkName) {

        handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
    }

    /**
     * Winner handling. A callback arriving after an ad is already READY with nothing loading is
     * ignored, so one adapter cannot be promoted twice.
     */
    @Override
    public void onAdReceived(@NonNull String adapterName) {

        if (stateMachine != null && stateMachine.state == AdState.READY && loadingAdapter == null) {
            AdMixerLog.w("BaseAdView", "Duplicate/late onAdReceived ignored (already settled): " + adapterName);
            return;
        }

        recordLoadLatency(1, adapterName);
        isProcessFinished = true;
        stopLoadTimeoutTimer();
        if (adInfo != null)
            AdEventLogger.getInstance().log(adInfo.getAdUnitId(), adFormat, adapterName,
                    "RECEIVED", 0, null);

        // The new ad's view is moved out of the hidden container into this layout only after
        // closeLastAdapter has cleared the previous ad, with wrap-content size when it has no
        // layout params.
        if (loadingContainer != null && loadingAdapter != null) {
            View view = loadingAdapter.getView();
            if (view != null) {
                if (view.getParent() == loadingContainer) {
                    loadingContainer.removeView(view);
                }
                closeLastAdapter();
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp == null) lp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                addView(view, lp);
            } else {
                closeLastAdapter();
            }
            removeView(loadingContainer);
            loadingContainer = null;
        } else {
            closeLastAdapter();
        }

        isBannerLoaded = false;
        // The loading adapter becomes the shown one; loadingAdapter is cleared so later callbacks
        // count as late.
        currentAdapter = loadingAdapter;
        loadingAdapter = null;

        if (currentAdapter != null && currentAdapter.getNetworkId() > 0) {
            if (adInfo != null) {
                AdUnit adUnit = AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
                // sendImpressionLog later reads this field back as the network id.
                if (adUnit != null) adUnit.winningNetworkId = currentAdapter.getNetworkId();
            }
        }
        // The state goes to READY before the listener is told, so canShowAd already returns true
        // inside that callback.
        if (stateMachine != null) stateMachine.transitionTo(AdState.READY);
        fireOnAdReceived(adapterName);
        if (adInfo != null && adInfo.showReportIcon()) {
            attachReportButton();
        }
    }

    @Override
    public void onAdLoadComplete(@NonNull String adapterName) {
        isBannerLoaded = true;
    }

    @Override
    public void onAdReceiveAdFailed(@NonNull String adapterName, int code, @NonNull String msg) {

        if (stateMachine != null
                && stateMachine.state == AdState.READY
                && loadingAdapter == null) {
            AdMixerLog.w("BaseAdView",
                    "Late onAdReceiveAdFailed ignored (winner already settled): " + adapterName);
            return;
        }

        // Latency status: NO_ADS gives 2, TIMEOUT 3, ACTIVITY_DESTROYED 4, any other code 5.
        recordLoadLatency(
                code == ErrorCode.NO_ADS.getCode() ? 2
                        : code == ErrorCode.TIMEOUT.getCode() ? 3
                        : code == ErrorCode.ACTIVITY_DESTROYED.getCode() ? 4
                        : 5,
                adapterName);

        handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
        if (adInfo != null)
            AdEventLogger.getInstance().log(adInfo.getAdUnitId(), adFormat, adapterName,
                    "FAILED", code, msg);
        isProcessFinished = true;
        stopLoadTimeoutTimer();

        // The failure belongs to the loading adapter when there is one, otherwise to the ad
        // already shown, which is then destroyed and cleared.
        AdAdapter target = (loadingAdapter != null) ? loadingAdapter : currentAdapter;
        if (target != null) {
            if (mediationController != null)
                mediationController.markNetworkFailed(target.getNetworkId());
            if (target == loadingAdapter) {
                closeAdapter(loadingAdapter, this);
                loadingAdapter = null;
                if (loadingContainer != null) {
                    removeView(loadingContainer);
                    loadingContainer = null;
                }
            } else {
                currentAdapter.onDestroy();
                closeAdapter(currentAdapter, this);
                currentAdapter = null;
            }
        }
        if (stateMachine != null) stateMachine.transitionTo(AdState.ERROR);

        // With a controller the next adapter is tried; without one the failure goes straight to
        // the listener.
        if (mediationController != null) mediationController.scheduleNext();
        else fireOnAdapterFailed(adapterName, code, msg);
    }

    @Override
    public void onInterstitialAdClosed(@NonNull String adapterName) {

    }

    /**
     * Impressions for interstitial and native ads are logged when the adapter reports the ad as
     * shown.
     */
    @Override
    public void onInterstitialAdShown(@NonNull String adapterName) {
        if (adInfo != null)
            sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
    }

    @Override
    public void onNativeAdShown(@NonNull String adapterName) {
        if (adInfo != null)
            sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
    }

    @Override
    public void onAdShowFailed(@NonNull String adapterName, int code, @NonNull String msg) {
        fireOnShowFailed(adapterName, code, msg);
    }

    /**
     * The click is sent to the server first, then the view's listener gets the CLICK event, then
     * it is logged locally.
     */
    @Override
    public void onAdClick(@NonNull String adapterName) {
        sendClickLog();
        onEventAd(this, AdEvent.CLICK);
        if (adInfo != null)
            AdEventLogger.getInstance().log(adInfo.getAdUnitId(), adFormat, adapterName,
                    "CLICK", 0, null);
    }

    @Override
    public void onRewardComplete(@NonNull String adapterName) {

    }

    @Override
    public void onEarnedReward(@NonNull String adapterName) {
        if (adInfo != null)
            AdEventLogger.getInstance().log(adInfo.getAdUnitId(), adFormat, adapterName,
                    "REWARD_EARNED", 0, null);
    }

    /**
     * Called by mediation before an adapter loads: starts the latency clock and arms a timeout of
     * the adapter's own timeout plus 3 seconds, so 5000 ms becomes 8000 ms.
     */
    @Override
    public void onAdapterStartLoading(@NonNull AdAdapter adapter,
                                      @Nullable AdStateMachine smRef) {
        adapterLoadStartedAtNs = SystemClock.elapsedRealtimeNanos();
        loadingAdapter = adapter;
        handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);

        adapter.setResolvedAdFormat(adFormat);

        handler.sendEmptyMessageDelayed(MSG_TYPE_LOAD_TIMEOUT, adapter.getTimeoutMs() + 3_000L);
        Context ctx = getContext();
        // With a state machine reference the adapter's callbacks go through a wrapper built from
        // the context and smRef; otherwise they come to this view directly.
        AdAdapter.AdAdapterListener safeListener = (smRef != null)
                ? new SafeAdAdapterListener(ctx, smRef, this) : this;
        adapter.setAdAdapterListener(safeListener);

        // A fresh hidden container replaces any earlier one, sized to this view once it is
        // measured and to match-parent before that.
        if (loadingContainer != null) removeView(loadingContainer);
        loadingContainer = new RelativeLayout(getContext());
        loadingContainer.setVisibility(View.INVISIBLE);

        int w = getWidth();
        int h = getHeight();
        LayoutParams rlp = (w > 0 && h > 0)
                ? new LayoutParams(w, h) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(loadingContainer, rlp);
    }

    @Override
    public void onMediationFailed(int lastErrorCode, String lastErrorMessage) {
        fireOnAdapterFailed("Mediation", lastErrorCode, lastErrorMessage);
    }

    /**
     * Every adapter failed: the last loading adapter and container are removed and the state moves
     * to ERROR only if still LOADING, so a READY or SHOWING ad is kept.
     */
    @Override
    public void onMediationFinished() {
        isProcessFinished = true;
        stopLoadTimeoutTimer();
        if (loadingAdapter != null) {
            closeAdapter(loadingAdapter, this);
            loadingAdapter = null;
        }
        if (loadingContainer != null) { removeView(loadingContainer); loadingContainer = null; }
        if (stateMachine != null) {
            AdState st;
            synchronized (stateMachine) { st = stateMachine.getState(); }
            if (st == AdState.LOADING) stateMachine.transitionTo(AdState.ERROR);
        }
        fireOnAdapterFailed("Mediation", ErrorCode.NO_ADS.getCode(), "All adapters failed.");
    }

    @Override
    public boolean loadAdapter(@NonNull AdAdapter adapter) {
        return loadAdapter(adapter, getContext());
    }

    @Nullable
    @Override
    public AdStateMachine getStateMachine() {
        return stateMachine;
    }

    public boolean isReady() {
        return stateMachine != null && stateMachine.getState() == AdState.READY;
    }

    /**
     * True in LOADING, or while a cycle with a controller still waits for an adapter result.
     */
    public boolean isLoading() {
        if (stateMachine != null && stateMachine.getState() == AdState.LOADING) {
            return true;
        }
        return isLoadedStart && mediationController != null && !isProcessFinished;
    }

    public void attachReportButton() {
        if (reportButtonDelegate != null) {
            reportButtonDelegate.attachReportButtonIfReady(this, this);
        }
    }

    @Nullable
    @Override
    public AdInfo getAdInfo() {
        return adInfo;
    }

    @Nullable
    @Override
    public MediationController getMediationController() {
        return mediationController;
    }

    @Nullable
    @Override
    public AdAdapter getCurrentAdapter() {
        return currentAdapter;
    }

    @NonNull
    @Override
    public String getAdFormat() {
        return adFormat;
    }

    @Override
    public int getIsInterstitial() {
        return isInterstitial;
    }

    /**
     * Builds the controller for this cycle; the failed ids go in as a copy, or null when none were
     * collected, and the config callback is fetched only when the config use case was found.
     */
    public void loadModule() {
        ConfigCallback configCallback = (cachedConfigUseCase != null) ? componentProvider.get(ConfigCallback.class) : null;
        mediationController = mediationDelegate.initialize(
                getContext(), adInfo, cachedMediationUseCase, cachedTrackingUseCase,
                configCallback, slotFailedNetworkIds.isEmpty()
                                ? null : new ArrayList<>(slotFailedNetworkIds));
    }

    /**
     * Config arrived for this unit. isConfigLoading is always cleared, but the load continues only
     * if startLoad was waiting on it, which also cancels the config timeout.
     */
    @Override
    public void onServerConfigReady() {
        isConfigLoading = false;
        if (!pendingConfigStart) return;
        pendingConfigStart = false;
        handler.removeMessages(MSG_TYPE_CONFIG_TIMEOUT);
        AdUnit adUnit = (adInfo != null)
                ? AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()) : null;
        if (adUnit != null) {
            isConfigLoaded = true;
            if (isLoadedStart) realStartLoad();
        } else {
            isConfigLoaded = false;
            isLoadedStart = false;
            isProcessFinished = true;
            if (stateMachine != null) stateMachine.transitionTo(AdState.ERROR);
            AdMixerLog.w("BaseAdView",
                    "[FAIL] SDK server config has no ad unit '%s' — notifying load failure.",
                    adInfo != null ? adInfo.getAdUnitId() : "null");
            fireOnAdapterFailed("SDK", ErrorCode.CONFIG_LOAD_FAILED.getCode(),
                    "Ad unit not found in server config.");
        }
    }

    /**
     * Parent that adapters add their view to: the hidden container while a load runs, otherwise
     * this view.
     */
    public RelativeLayout getAdParentView() {
        return loadingContainer != null ? loadingContainer : this;
    }

    @Nullable
    public String getCurrentAdapterName() {
        return currentAdapter != null ? currentAdapter.getAdapterName() : null;
    }

    // status: 1 = received, 2..5 = failure kinds derived from the error code
    public final void recordLoadLatency(int status, String adapterName) {
        // Reads and clears the start time, so only the first result per adapter load is recorded;
        // a start of 0 or a negative span records nothing. Example: start 2,000,000,000 ns and now
        // 2,450,000,000 ns records 450 ms.
        long startNs = adapterLoadStartedAtNs;
        adapterLoadStartedAtNs = 0L;
        if (startNs <= 0) return;
        long latencyNs = SystemClock.elapsedRealtimeNanos() - startNs;
        if (latencyNs < 0) return;

        String fmt = adFormat != null ? adFormat : "unknown";
        InstanceRegistry.INSTANCE.record(
                adapterName, fmt, TimeUnit.NANOSECONDS.toMillis(latencyNs), status);
    }
}
