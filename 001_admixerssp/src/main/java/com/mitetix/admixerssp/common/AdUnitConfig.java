package com.mitetix.admixerssp.common;

import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.ArrayList;

/**
 * One "adunits" entry of the media config as ConfigMapper reads it; support.AdUnit copies it.
 */
public final class AdUnitConfig {
    public final String adUnitId;
    public final String format;
    public int width;
    public int height;
    public int fullscreen;
    public int closeButtonDelayMs;
    public int houseAdsUse;
    public String callbackUrl;
    public long interval;
    public ArrayList<AdNetworkInfo> networks;

    public AdUnitConfig(String adUnitId, String format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }
}
