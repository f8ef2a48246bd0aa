/*
 * Read-only view of an ad view: its ad info, mediation controller, current adapter, format and
 * interstitial flag.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.mediation.AdAdapter;

public interface AdViewHost {
    AdInfo getAdInfo();

    MediationController getMediationController();

    AdAdapter getCurrentAdapter();

    String getAdFormat();

    int getIsInterstitial();
}
