package com.mitetix.admixerssp.common.core;

import java.util.Map;

/**
 * The values of one GET request to the ad server (ads, media config, network log), written into
 * its query by AdRequestUrl.buildUrl. Unset values (null, 0) are left out of the query.
 */
public final class AdRequestUrlParams {
    public final String baseUrl;
    public final String mediaKey;
    public final String adUnitId;

    public String adFormat;
    public String mediaType;
    public int fullscreen;
    public int interstitial;
    public int fullscreenMode;
    public AXAdInfo.InterstitialAdType interstitialType;
    public String network;
    public String adapterVersion;
    public String videoType;
    public String videoPlacement;
    public String requestIndex;
    public String extraParam;
    public String tcfConsent;
    public int width;
    public int height;
    public int unitWidth;
    public int unitHeight;
    public String carrier;
    public String packageName;
    public String bundleId;
    public String tag;
    public String impCount;
    public String logType;
    public String impResult;
    public Map<String, String> adPerformanceValues;
    public String successCount;
    public String failCount;
    public String skipCount;

    public AdRequestUrlParams(String baseUrl, String mediaKey, String adUnitId) {
        this.baseUrl = baseUrl;
        this.mediaKey = mediaKey;
        this.adUnitId = adUnitId;
    }
}
