package com.mitetix.admixerssp.common.core;

/**
 * The values of one error report, filled by support.ErrorReporter and written by AdRequestPayload.
 */
public final class ErrorReportInfo {
    public final String mediaKey;
    public final String adUnitId;
    public String adFormat = "";
    public int isInterstitial;
    public String networkType;
    public String operatorName;
    public String packageName;
    public String requestInfo;
    public String errorInfo;

    public ErrorReportInfo(String mediaKey, String adUnitId) {
        this.mediaKey = mediaKey;
        this.adUnitId = adUnitId;
    }
}
