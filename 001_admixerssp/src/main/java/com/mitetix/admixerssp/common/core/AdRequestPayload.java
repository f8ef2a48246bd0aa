/*
 * Builds a JSON object string from the fields of an ErrorReportInfo, adding device, SDK and locale
 * data plus global advertising-id and child-directed settings read at toJson time. Fields are
 * appended by hand, each ending in a comma, and the last comma is trimmed before the closing
 * brace.
 */
package com.mitetix.admixerssp.common.core;

import android.os.Build;
import android.text.TextUtils;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.support.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;

public final class AdRequestPayload {
    public final String mediaKey;
    public final String adUnitId;
    public final String network;
    public final String adFormat;

    public final int fullscreen;

    public final String carrier;
    public final String packageName;
    public final String message;
    public final String data;

    /**
     * Copies the report fields once; requestInfo becomes message and errorInfo becomes data.
     */
    public AdRequestPayload(ErrorReportInfo info) {
        mediaKey = info.mediaKey;
        adUnitId = info.adUnitId;
        network = info.networkType;
        adFormat = info.adFormat;
        fullscreen = info.isInterstitial;
        carrier = info.operatorName;
        packageName = info.packageName;
        message = info.requestInfo;
        data = info.errorInfo;
    }

    public final String toJson() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("{");
        final String rk = "\",";
        // Values other than data are written between quotes exactly as they are.
        sb.append("\"media_key\":\"").append(mediaKey).append("\",");
        sb.append("\"adunit_id\":\"").append(adUnitId).append("\",");

        sb.append("\"platform\":\"android\",");
        sb.append("\"os\":\"android\",");
        sb.append("\"sdkv\":\"").append(Constants.VERSION_NAME).append(rk);
        sb.append("\"osv\":\"").append(Build.VERSION.RELEASE).append(rk);
        sb.append("\"model\":\"").append(Build.MODEL).append(rk);

        sb.append("\"lang\":\"").append(Locale.getDefault().getLanguage()).append(rk);
        sb.append("\"network\":\"").append(network).append("\",");

        // The advertising id is included only when one is cached and child-directed treatment is
        // not 1.
        int coppa = AdMixer.getTagForChildDirectedTreatment();
        if (CommonUtils.cachedAdId != null && coppa != 1) {
            sb.append("\"adid\":\"").append(CommonUtils.cachedAdId).append("\",");
        }
        // adformat and fullscreen are written only for a non-empty format; a banner with
        // fullscreen 1 also gets fullscreen_type "basic".
        if (!TextUtils.isEmpty(adFormat)) {
            sb.append("\"adformat\":\"").append(adFormat).append(rk);
            sb.append("\"fullscreen\":\"").append(fullscreen).append("\",");
        }
        if (Objects.equals(adFormat, "banner") && fullscreen == 1) {
            sb.append("\"fullscreen_type\":\"basic\",");
        }
        // Width and height are always sent as "0" here.
        sb.append("\"width\":\"0\",");
        sb.append("\"height\":\"0\",");

        // adid_use is "0" when CommonUtils.adIdLimited is true, otherwise "1".
        sb.append("\"adid_use\":\"").append(CommonUtils.adIdLimited ? "0" : "1").append(rk);
        sb.append("\"carrier\":\"").append(carrier).append(rk);
        sb.append("\"pkg_name\":\"").append(packageName).append(rk);

        sb.append("\"message\":\"").append(message).append(rk);

        try {
            // data is URL-encoded and quoted, and unset data is written empty. If encoding throws,
            // the data field is left out.
            sb.append("\"data\":\"").append(URLEncoder.encode(data == null ? "" : data, "UTF-8")).append(rk);
        } catch (UnsupportedEncodingException ex) {
            AdMixerLog.w(ex);
        }

        // A coppa value of -1 or less is sent as an empty string, and any other value as its
        // number.
        if(coppa<=-1) sb.append("\"coppa\":\"").append("").append(rk);
        else sb.append("\"coppa\":\"").append(coppa).append(rk);
        if (!TextUtils.isEmpty(null)) {
            sb.append("\"gdpr\":\"").append("1").append(rk);
            sb.append("\"gdpr_consent\":\"").append((String) null).append(rk);
        }

        if (!TextUtils.isEmpty(null)) sb.append("\"video_type\":\"").append((String) null).append(rk);
        if (!TextUtils.isEmpty(null)) sb.append("\"video_position\":\"").append((String) null).append(rk);

        sb.append("\"log_type\":\"").append((String) null).append(rk);
        if (!TextUtils.isEmpty(null)) sb.append("\"dsp_name\":\"").append((String) null).append(rk);

        // Every field ends with a comma, so the last one is removed to keep the object valid JSON.
        if (sb.lastIndexOf(",") == sb.length() - 1) {
            sb.deleteCharAt(sb.length() - 1);
        }

        sb.append("}");
        return sb.toString();
    }

}
