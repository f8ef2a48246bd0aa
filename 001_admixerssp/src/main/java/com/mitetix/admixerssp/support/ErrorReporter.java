/*
 * Posts error reports for ad units as JSON to a URL taken from preferences, gated by a debug flag
 * in the same preferences. report and reportAdError look up the unit's format through AdMixer and
 * then call sendErrorReport. sendErrorReport fills an ErrorReportInfo with network type, operator,
 * package and request data, then fires an HttpRequestCommand whose result is ignored.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;
import android.text.TextUtils;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.common.core.AdConfig;
import com.mitetix.admixerssp.common.core.AdRequestPayload;
import com.mitetix.admixerssp.common.core.ErrorReportInfo;

public abstract class ErrorReporter {

    /**
     * Sends nothing unless "debug_yn" is non-zero and "error_send_url" is non-empty in the
     * "com.mitetix.admixerssp" prefs.
     */
    public static void sendErrorReport(Context context, String mediaKey, String adUnitId, String adFormat, int isInterstitial, String requestInfo, String errorInfo) {
        // debug_yn is stored as a string, and a value that is not an integer makes parseInt throw
        // out of this method.
        int isDebugYn = Integer.parseInt(context.getSharedPreferences("com.mitetix.admixerssp", Context.MODE_PRIVATE).getString("debug_yn", "0"));
        if (isDebugYn == 0) return;
        String url = context.getSharedPreferences("com.mitetix.admixerssp", Context.MODE_PRIVATE).getString("error_send_url", "");
        if (TextUtils.isEmpty(url)) return;
        ErrorReportInfo errorReportInfo = new ErrorReportInfo(mediaKey, adUnitId);
        // An empty format leaves the ErrorReportInfo default in place.
        if (!TextUtils.isEmpty(adFormat)) errorReportInfo.adFormat = adFormat;
        errorReportInfo.isInterstitial = isInterstitial;
        errorReportInfo.networkType = NetworkUtils.getNetworkType(context);
        errorReportInfo.operatorName = CommonUtils.getOperatorName(context);
        errorReportInfo.packageName = context.getPackageName();
        errorReportInfo.requestInfo = requestInfo;
        errorReportInfo.errorInfo = errorInfo;
        // The completion callback is empty, so the send is fire-and-forget and a failure is not
        // reported back.
        HttpRequestCommand httpCommand = new HttpRequestCommand(context, new CommandCallback() {
            @Override
            public void onComplete(Command command) {
            }
        });
        httpCommand.setThreadPriority(Thread.NORM_PRIORITY);
        httpCommand.setUrl(url);
        httpCommand.method = "POST";
        httpCommand.body = new AdRequestPayload(errorReportInfo).toJson();
        httpCommand.execute();
    }

    /** The older loaders' form: reports for the unit of an AdConfig. */
    public static void report(Context context, AdConfig adConfig, String requestInfo, String errorInfo) {
        if (adConfig == null) return;
        AdUnit adUnit = AdMixer.getInstance().getAdUnit(adConfig.getAdUnitId());
        // An unknown unit sends an empty format and 0 as the interstitial flag; a known unit
        // supplies its fullscreen value for that flag.
        sendErrorReport(context, adConfig.getMediaKey(), adConfig.getAdUnitId(), adUnit != null ? adUnit.format : "",
                adUnit != null ? adUnit.fullscreen : 0, requestInfo, errorInfo);
    }

    public static void reportAdError(Context context, AXAdInfo axAdInfo, String requestInfo, String errorInfo) {
        if (axAdInfo == null) return;
        AdUnit adUnit = AdMixer.getInstance().getAdUnit(axAdInfo.getAdUnitId());
        String adFormat = (adUnit != null) ? adUnit.format : "";
        // Unlike report, the interstitial flag comes from the ad info, and only the format is
        // looked up from the unit.
        sendErrorReport(context, axAdInfo.getMediaKey(), axAdInfo.getAdUnitId(), adFormat,
                axAdInfo.isInterstitial(), requestInfo, errorInfo);
    }
}
