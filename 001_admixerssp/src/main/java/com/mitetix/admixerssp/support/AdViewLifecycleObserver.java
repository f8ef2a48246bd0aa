/*
 * Ties a BaseAdView to the lifecycle of its hosting Activity. Resume and pause are forwarded to
 * the view, and destroy unregisters this observer and destroys the view. The view is held weakly,
 * so the observer does not keep it alive, and each callback does nothing once the view has been
 * collected. Callbacks arrive once registerWithLifecycle has added this observer to an owner.
 */
package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.lang.ref.WeakReference;

public final class AdViewLifecycleObserver implements DefaultLifecycleObserver {
    public final WeakReference<BaseAdView> ownerRef;
    public LifecycleOwner lifecycleOwner;

    public AdViewLifecycleObserver(BaseAdView baseAdView) {
        this.ownerRef = new WeakReference<>(baseAdView);
    }

    /**
     * Observes the lifecycle of the Activity behind the context, when it is a LifecycleOwner. A
     * second call for the same owner does nothing.
     */
    public final void registerWithLifecycle(Context context) {
        Activity activity = CommonUtils.findActivity(context);
        if (!(activity instanceof LifecycleOwner)) return;
        LifecycleOwner owner = (LifecycleOwner) activity;
        if (owner == lifecycleOwner) return;
        // Moving to a different owner first detaches from the old one, so through this method
        // callbacks come from one owner at a time.
        if (lifecycleOwner != null) lifecycleOwner.getLifecycle().removeObserver(this);
        lifecycleOwner = owner;
        owner.getLifecycle().addObserver(this);
    }

    public final LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    /**
     * Only replaces the field and adds or removes no observer, so a later registerWithLifecycle
     * compares against this value.
     */
    public final void setLifecycleOwner(LifecycleOwner owner) {
        this.lifecycleOwner = owner;
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        BaseAdView view = ownerRef.get();
        if (view != null) view.onResume();
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        BaseAdView view = ownerRef.get();
        if (view != null) view.onPause();
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        BaseAdView view = ownerRef.get();
        if (view != null) {
            AdMixerLog.d("AdViewLifecycleDelegate", "[STEP-TRACE: UI] LifecycleOwner.onDestroy");
            owner.getLifecycle().removeObserver(this);
            view.destroy();
        }
    }
}
