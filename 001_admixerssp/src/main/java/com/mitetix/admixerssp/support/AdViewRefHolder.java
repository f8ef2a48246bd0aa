/*
 * Carries one AdViewRef into the MediationController built by AdViewRef.initialize.
 */
package com.mitetix.admixerssp.support;

public final class AdViewRefHolder {
    public final AdViewRef viewRef;

    public AdViewRefHolder(AdViewRef viewRef) {
        this.viewRef = viewRef;
    }
}
