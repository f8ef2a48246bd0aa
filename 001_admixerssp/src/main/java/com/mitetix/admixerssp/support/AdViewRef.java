package com.mitetix.admixerssp.support;

import java.lang.ref.WeakReference;

/** Weak reference to a BaseAdView. */
public final class AdViewRef {
    /**
     * get() returns null once the view has been collected, so callers must check it.
     */
    public final WeakReference<BaseAdView> viewRef;

    public AdViewRef(BaseAdView view) {
        this.viewRef = new WeakReference<>(view);
    }
}
