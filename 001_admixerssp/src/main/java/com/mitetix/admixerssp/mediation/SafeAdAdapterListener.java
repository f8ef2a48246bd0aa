/*
 * Wraps a BaseAdView as an adapter listener and forwards each adapter callback to it only while
 * forwarding is still permitted. Every method first calls isCallbackAllowed, which reads the
 * shared AdStateMachine and the host Activity, then calls the delegate inside a catch on
 * Throwable, so a throwing delegate is logged instead of propagating back into the adapter. Clicks
 * carry one extra rule: they pass only while the state is SHOWING.
 */
package com.mitetix.admixerssp.mediation;

import android.app.Activity;
import android.content.Context;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.domain.model.AdState;
import com.mitetix.admixerssp.support.AdStateMachine;
import com.mitetix.admixerssp.support.BaseAdView;
import com.mitetix.admixerssp.support.CommonUtils;

import java.lang.ref.WeakReference;

public final class SafeAdAdapterListener implements AdAdapter.AdAdapterListener {

    /**
     * Weak so this listener does not keep the host Context alive; once the reference is cleared,
     * every further callback is blocked.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Read on every callback but never changed here, so DESTROYED and SHOWING must be set by
     * whoever owns the machine.
     */
    public final AdStateMachine state;
    /**
     * Not null-checked: with a null delegate each forwarded call throws NullPointerException
     * inside the try, which is logged and swallowed.
     */
    public final BaseAdView delegate;

    public SafeAdAdapterListener(Context context, AdStateMachine state, BaseAdView delegate) {
        this.contextRef = new WeakReference<>(context);
        this.state = state;
        this.delegate = delegate;
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onAdReceived(String adapterName) {
        // Returns before the try, so a blocked callback neither reaches the delegate nor produces
        // an error log.
        if (!isCallbackAllowed()) return;
        try {
            // Catching Throwable also swallows Errors, and only the message is logged, so the
            // stack trace of a failing delegate is lost.
            delegate.onAdReceived(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onAdReceived): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onAdLoadComplete(String adapterName) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onAdLoadComplete(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onAdLoadComplete): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onAdReceiveAdFailed(String adapterName, int errCode, String errMessage) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onAdReceiveAdFailed(adapterName, errCode, errMessage);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onAdReceiveAdFailed): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onAdShowFailed(String adapterName, int errCode, String errMessage) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onAdShowFailed(adapterName, errCode, errMessage);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onAdShowFailed): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onInterstitialAdClosed(String adapterName) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onInterstitialAdClosed(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onInterstitialAdClosed): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onInterstitialAdShown(String adapterName) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onInterstitialAdShown(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onInterstitialAdShown): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onNativeAdShown(String adapterName) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onNativeAdShown(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onNativeAdShown): " + t.getMessage());
        }

    }

    /**
     * Forwards callback to delegate if not destroyed and current state is SHOWING.
     */
    @Override
    public void onAdClick(String adapterName) {
        if (!isCallbackAllowed()) return;

        // A click in any state other than SHOWING is dropped without a log entry, even after
        // isCallbackAllowed has passed.
        if (state.getState() == AdState.SHOWING) {
            try {
                delegate.onAdClick(adapterName);
            } catch (Throwable t) {
                AdMixerLog.e("SafeAdAdapterListener", "Callback error (onAdClick): " + t.getMessage());
            }
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onRewardComplete(String adapterName) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onRewardComplete(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onRewardComplete): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onEarnedReward(String adapterName) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onEarnedReward(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onEarnedReward): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onVideoSkipped(String adapterName) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onVideoSkipped(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onVideoSkipped): " + t.getMessage());
        }
    }

    /**
     * Forwards callback to delegate if not destroyed.
     */
    @Override
    public void onHttpResponseReceived(String adapterName) {
        if (!isCallbackAllowed()) return;
        try {
            delegate.onHttpResponseReceived(adapterName);
        } catch (Throwable t) {
            AdMixerLog.e("SafeAdAdapterListener", "Callback error (onHttpResponseReceived): " + t.getMessage());
        }
    }

    /**
     * Checks run in order of state, then Context, then Activity, and the first failing check
     * returns false.
     */
    public final boolean isCallbackAllowed() {
        // DESTROYED is checked before the Context, so a destroyed ad is blocked even while its
        // Context is still reachable.
        if (state.getState() == AdState.DESTROYED) {
            AdMixerLog.d("SafeAdAdapterListener", "Ad state is already DESTROYED. Blocking callback.");
            return false;
        }

        Context ctx = contextRef.get();
        // A Context that has been garbage-collected blocks the callback without a log line.
        if (ctx == null) return false;

        // If no Activity is found for the Context, the lifecycle checks are skipped and the
        // callback is allowed on the first two checks alone.
        Activity activity = CommonUtils.findActivity(ctx);
        if (activity != null) {
            boolean isFinishing = activity.isFinishing();
            boolean isDestroyed = activity.isDestroyed();

            // Either flag is enough to block, so callbacks stop as soon as finish() has been
            // requested, before the Activity is actually destroyed.
            if (isFinishing || isDestroyed) {
                AdMixerLog.d("SafeAdAdapterListener", "Host Activity is finishing or destroyed. Skipping callback.");
                return false;
            }
        }

        return true;
    }
}
