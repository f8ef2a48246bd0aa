package com.mitetix.admixerssp.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.support.BaseAdView;

/**
 * An abstract base class for managing interstitial ad formats (e.g., Interstitial, Reward Video).
 * <p>
 * This class provides a unified API for loading and showing various types of interstitial ads.
 * It encapsulates the lifecycle of the underlying {@link BaseAdView} and handles ad readiness,
 * cancellation, and error propagation to custom listeners.
 * </p>
 *
 * @param <V> The specific type of {@link BaseAdView} managed by this class.
 */
public abstract class BaseInterstitialManager<V extends BaseAdView> {
    /**
     * Must be true for showInternal() to show anything. It is cleared after every show attempt, on
     * guard timeout and in destroy(), so a loaded ad is shown at most once.
     */
    public boolean hasInterstitial = false;
    protected V adView;
    protected AdListener listenerRef;
    /**
     * Bound to the main looper; the guard timer and any deferred teardown run here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable guardTask;
    /**
     * guardIdle is true when no show outcome is pending. timedOut records that the last guard
     * expired without a signal. Both are changed on the main thread.
     */
    public boolean guardIdle = true;
    public boolean timedOut = false;
    /**
     * When true, destroy() posts the teardown instead of running it, so the listeners stay set
     * until that pass.
     */
    public boolean deferDestroy = false;
    protected FullScreenContentCallback fullScreenContentCallback;
    /**
     * Kept only by a show call that sets it; show() and show(Activity) clear it.
     */
    protected OnUserEarnedRewardListener userEarnedRewardListener;
    /**
     * A proxy listener that bridges ad lifecycle events from the underlying {@link BaseAdView}
     * back to this manager.
     */
    protected final AdListener proxyListener = new InterstitialForwardingListener(this);

    /**
     * Checks if an ad has been successfully loaded and is ready for display.
     *
     * @return {@code true} if the ad is ready, {@code false} otherwise.
     */
    public boolean isReady() {
        // False once destroy() has detached the view.
        return adView != null && adView.isReady();
    }

    /**
     * Checks if an ad is currently being loaded.
     *
     * @return {@code true} if the ad load operation is in progress, {@code false} otherwise.
     */
    public boolean isLoading() {
        return adView != null && adView.isLoading();
    }

    /**
     * Resolve the current "show outcome" by disarming the guard task.
     * The disarm runs on the Main (UI) Thread.
     */
    public void settleShowOutcome() {
        // Off the main thread the disarm is only posted, so the guard may still be armed when this
        // returns.
        final Runnable disarm = this::disarmGuard;

        // Check if we are already on the Main Thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            disarm.run(); // Execute immediately
        } else {
            handler.post(disarm); // Post to Main Thread queue
        }
    }
    /**
     * Sets the AdInfo for the underlying ad view.
     *
     * @param adInfo The AdInfo object to be applied.
     */
    public void setAdInfo(@NonNull AdInfo adInfo) {
        if (adView != null) {
            adView.setAdInfo(adInfo);
        }
    }

    /**
     * Registers or replaces the AdListener that will receive ad event callbacks.
     * <p>
     * This call redirects to {@link #setListener(AdListener)} internally.
     *
     * @param listener The AdListener implementation to be notified of ad events.
     *                 Passing {@code null} clears any previously registered listener.
     */
    public void setAdListener(@Nullable AdListener listener) {
        setListener(listener);
    }

    /**
     * Registers or replaces the AdListener that will receive ad event callbacks.
     *
     * @param listener The AdListener implementation to be notified of ad events.
     *                 Passing {@code null} clears any previously registered listener.
     */
    public void setListener(@Nullable AdListener listener) {
        this.listenerRef = listener;
    }

    /**
     * Sets the callback for full-screen ad events (showing, dismissal, etc.).
     *
     * @param fullScreenContentCallback The FullScreenContentCallback implementation.
     */
    public void setFullScreenContentCallback(@Nullable FullScreenContentCallback fullScreenContentCallback) {
        // Replaces any earlier listener with a wrapper. A later setAdListener() call replaces the
        // wrapper in turn, but showInternal() still calls this callback directly when no ad is
        // ready.
        this.fullScreenContentCallback = fullScreenContentCallback;
        // Wrap the full-screen callback into an AdListener
        setAdListener(new FullScreenContentListener(fullScreenContentCallback));
    }

    @Nullable
    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    /**
     * Displays the loaded ad without an explicit activity.
     * <p>
     * The resulting behavior is dependent on the specific interstitial ad format being used.
     * </p>
     */
    public void show() {
        this.userEarnedRewardListener = null;
        showInternal(null);
    }

    /**
     * Displays the loaded ad over the entire screen using the provided activity context.
     *
     * @param activity The current foreground activity context.
     */
    public void show(@NonNull Activity activity) {
        this.userEarnedRewardListener = null;
        showInternal(activity);
    }

    /**
     * Shows the loaded ad, using the given activity when it is not {@code null},
     * and reports a show failure when no ad is ready.
     */
    public final void showInternal(@Nullable final Activity activity) {
        // When no ad is ready, both the callback and the listener get code -2147483640, and no
        // guard is armed. While the listener is still the callback's own wrapper, the callback
        // hears it through the listener only.
        if (!hasInterstitial) {
            if (fullScreenContentCallback != null && !(listenerRef instanceof FullScreenContentListener)) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(
                        new AdError(ErrorCode.NO_ADS.getCode(), "Ad is not ready to show.")
                );
            }
            if (listenerRef != null) {
                listenerRef.onAdShowFailed(null, AdNetworkType.ADMIXER, ErrorCode.NO_ADS.getCode(), "Ad is not ready to show.");
            }
            return;
        }

        // On the main thread the guard is armed before the view shows, so a signal raised during
        // showAd() finds it armed. If no signal comes, onGuardTimeout() reports a failure.
        if (adView != null) {
            // Guard management runs on the Main Thread
            armGuardOnMain();

            if (activity != null) {
                adView.showAd(activity);
            } else {
                adView.showAd();
            }

            // Cleared whatever the outcome; another show needs a new load.
            hasInterstitial = false;
        }
    }

    /**
     * Cancels any ongoing ad load operation.
     */
    public void cancelLoad() {
        if (adView != null) {
            adView.cancelLoad();
        }
    }

    /**
     * Initiates the loading of the ad view.
     */
    public void loadAd() {
        if (adView != null) adView.startLoad();
    }

    /**
     * Same as {@link #show()}.
     */
    public void showAd() {
        show();
    }

    /**
     * Same as {@link #show(Activity)}.
     */
    public void showAd(@NonNull Activity activity) {
        show(activity);
    }

    /**
     * Same as {@link #destroy()}.
     */
    public void stop() {
        destroy();
    }

    /**
     * Cleans up resources and stops the ad view instance.
     * Call when the ad is no longer needed.
     */
    @Deprecated
    public void destroy() {
        // Disarmed first so a pending timeout cannot report a failure for a destroyed manager.
        settleShowOutcome();
        hasInterstitial = false;

        // adView is detached at once, so later calls become no-ops even while the teardown is
        // deferred.
        final V adViewRef = this.adView;
        this.adView = null;

        if (deferDestroy) {
            // Defer the teardown to a later main-loop pass
            handler.post(() -> {
                if (adViewRef != null) adViewRef.stop();
                listenerRef = null;
                fullScreenContentCallback = null;
                userEarnedRewardListener = null;
            });
        } else {
            if (adViewRef != null) adViewRef.stop();
            listenerRef = null;
            fullScreenContentCallback = null;
            userEarnedRewardListener = null;
        }
    }

    /**
     * Routes arm request to Main Thread if the caller is off-thread.
     */
    public final void armGuardOnMain() {
        final Runnable arm = this::armGuard;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            arm.run();
        } else {
            handler.post(arm);
        }
    }

    /**
     * Disarms (stops) the guard window (MUST be called on Main Thread).
     */
    public final void disarmGuard() {
        // Marked idle even when no timer is pending, so any later onGuardTimeout() run returns
        // early.
        guardIdle = true;
        if (guardTask != null) {
            handler.removeCallbacks(guardTask);
            guardTask = null;
        }
    }

    /**
     * Arms (starts) the guard window (MUST be called on Main Thread).
     */
    public final void armGuard() {
        // Cancel any pending guard before re-arming
        if (guardTask != null) {
            // Only one timer is pending at a time; re-arming restarts the window.
            handler.removeCallbacks(guardTask);
            guardTask = null;
        }

        guardIdle = false;
        timedOut = false;

        guardTask = this::onGuardTimeout;
        
        // 5000 ms for most views, and 31000 ms when an InterstitialVideoAdView is showing from the
        // "AdMixer" adapter.
        long guardTime = 5000L;
        if (adView instanceof InterstitialVideoAdView && "AdMixer".equals(adView.getCurrentAdapterName())) {
            guardTime = 31000L;
        }
        handler.postDelayed(guardTask, guardTime);
    }

    /**
     * Guard window timeout:
     * If the guard window is still ACTIVE at this point, no 'shown' signal arrived.
     */
    public final void onGuardTimeout() {
        // Defensive timeout policy:
        // If nothing decided an outcome within guard window, treat it as a show failure.
        if (guardIdle) return;

        // Marked idle first, so a repeated timeout does nothing more.
        guardIdle = true;
        timedOut = true;

        hasInterstitial = false;
        if (listenerRef != null) {
            // adView may already be null after destroy(), leaving no adapter name. A non-empty
            // known name is reported as its AdNetworkType, an unknown name through the String
            // overload, and a missing name as UNKNOWN, all with code -2147483644.
            String currentAdapterName = (adView != null ? adView.getCurrentAdapterName() : null);
            if (currentAdapterName != null && !currentAdapterName.isEmpty()) {
                AdNetworkType adNetworkType = AdNetworkType.fromAdapterName(currentAdapterName);
                if (adNetworkType == AdNetworkType.UNKNOWN) {
                    listenerRef.onAdShowFailed(adView, currentAdapterName, ErrorCode.TIMEOUT.getCode(),
                            "Ad show produced no shown/failed signal within guard window.");
                } else {
                    listenerRef.onAdShowFailed(adView, adNetworkType, ErrorCode.TIMEOUT.getCode(),
                            "Ad show produced no shown/failed signal within guard window.");
                }
            } else {
                // No adapter name available: report UNKNOWN.
                listenerRef.onAdShowFailed(adView, AdNetworkType.UNKNOWN, ErrorCode.TIMEOUT.getCode(),
                        "Ad show produced no shown/failed signal within guard window.");
            }
        }
    }
}
