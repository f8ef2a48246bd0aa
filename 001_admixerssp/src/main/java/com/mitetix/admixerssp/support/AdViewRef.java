package com.mitetix.admixerssp.support;

import android.content.Context;

import com.mitetix.admixerssp.ads.AdInfo;

import java.lang.ref.WeakReference;
import java.util.List;

/** Weak reference to a BaseAdView; also the view's mediation delegate. */
public final class AdViewRef {
    /**
     * get() returns null once the view has been collected, so callers must check it.
     */
    public final WeakReference<BaseAdView> reference;

    public AdViewRef(BaseAdView view) {
        this.reference = new WeakReference<>(view);
    }

    /**
     * Builds the mediation run for one load of the view, marks the networks that already failed in
     * this slot, and starts it.
     */
    public MediationController initialize(Context context, AdInfo adInfo, ConfigRequestPair useCase,
                                          ImpressionReporter impressionTracker, ConfigCallback adUnitProvider,
                                          List<Integer> failedNetworkIds) {
        MediationController controller = new MediationController(context, adInfo,
                new AdViewRefHolder(this), useCase, adUnitProvider, impressionTracker);
        if (failedNetworkIds != null) {
            for (Integer id : failedNetworkIds) {
                if (id != null) controller.markNetworkFailed(id);
            }
        }
        controller.scheduleNext();
        return controller;
    }
}
