/*
 * Holds the values of one ad request and writes them out as a JSON-style string. The Builder takes
 * the media key and ad unit id up front and has setters for network, format, fullscreen, carrier,
 * package name, message and data; the other fields keep their defaults of null or 0. toJson also
 * reads device values from AdIdStore, the default locale and AdMixer at call time, so two calls
 * can differ. Values go between quotes exactly as given, except data, which is URL-encoded.
 */
package com.mitetix.admixerssp.common.core;

import android.text.TextUtils;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.support.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;

/**
 * 광고 요청 클래스
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class AdRequest {

    private final String mediaKey;
    private final String adUnitId;
    private final String network;
    private final String adFormat;
    private final int fullscreen;
    private final String adSource;
    private final String adTag;
    private final AdConfig.AdType adType;
    private final int width;
    private final int height;
    private final String carrier;
    private final String pkgName;
    private final String videoType;
    private final String videoPosition;
    private final String logType;
    private final String dspName;
    private final String extraInfo;
    private final String message;
    private final String data;

    public AdRequest(Builder builder){
        this.mediaKey = builder.mediaKey;
        this.adUnitId = builder.adUnitId;
        this.network = builder.network;
        this.adFormat = builder.adFormat;
        this.fullscreen = builder.fullscreen;
        this.adSource = builder.adSource;
        this.adTag = builder.adTag;
        this.adType = builder.adType;
        this.width = builder.width;
        this.height = builder.height;
        this.carrier = builder.carrier;
        this.pkgName = builder.pkgName;
        this.videoType = builder.videoType;
        this.videoPosition = builder.videoPosition;
        this.logType = builder.logType;
        this.dspName = builder.dspName;
        this.extraInfo = builder.extraInfo;
        this.message = builder.message;
        this.data = builder.data;
    }

    public String toJson() {
        // Every entry ends with a comma, and the last one is stripped before the closing brace.
        StringBuilder builder = new StringBuilder("{");

        builder.append("\"media_key\":").append("\"").append(mediaKey).append("\",");
        builder.append("\"adunit_id\":").append("\"").append(adUnitId).append("\",");
        // platform, os and the SDK version are fixed strings, not fields.
        builder.append("\"platform\":").append("\"").append("android").append("\",");
        builder.append("\"os\":").append("\"").append("android").append("\",");

        builder.append("\"sdkv\":").append("\"").append("1.0.14_so").append("\",");
        builder.append("\"osv\":").append("\"").append(CommonUtils.getOsVersion()).append("\",");
        builder.append("\"model\":").append("\"").append(CommonUtils.getModel()).append("\",");
        builder.append("\"lang\":").append("\"").append(Locale.getDefault().getLanguage()).append("\",");
        builder.append("\"network\":").append("\"").append(network).append("\",");

        String adid = CommonUtils.getAdId();
        // The adid entry is left out entirely when no advertising id is available.
        if(adid != null) builder.append("\"adid\":").append("\"").append(adid).append("\",");

        // adformat and fullscreen are written only together, and only for a non-empty format.
        if (!TextUtils.isEmpty(adFormat)) {
            builder.append("\"adformat\":").append("\"").append(adFormat).append("\",");
            builder.append("\"fullscreen\":").append("\"").append(fullscreen).append("\",");
        }

        // A fullscreen banner gets one more entry chosen by adType; an unset adType counts as basic.
        if (Objects.equals(adFormat, "banner") && fullscreen == 1) {
            builder.append("\"fullscreen_type\":\"").append(adType == null || adType.equals(AdConfig.AdType.Basic) ? "basic" : "popup").append("\",");
        }

        // width and height are always written, as 0 when never set.
        builder.append("\"width\":").append("\"").append(width).append("\",");
        builder.append("\"height\":").append("\"").append(height).append("\",");
        // adid_use is "0" when ad tracking is limited and "1" otherwise.
        builder.append("\"adid_use\":").append("\"").append(CommonUtils.isAdIdLimited() ? "0" : "1").append("\",");
        // Unset String values such as carrier or message appear as the text null, as StringBuilder
        // writes them.
        builder.append("\"carrier\":").append("\"").append(carrier).append("\",");
        builder.append("\"pkg_name\":").append("\"").append(pkgName).append("\",");
        builder.append("\"message\":").append("\"").append(message).append("\",");

        try {
            // data is URL-encoded and quoted, and unset data is written empty; if encoding throws,
            // the entry is skipped and the string continues.
            builder.append("\"data\":\"").append(URLEncoder.encode(data == null ? "" : data, "UTF-8")).append("\",");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //coppa
        int coppa = AdMixer.getTagForChildDirectedTreatment();

        // Negative values mean unset: 1 is written as "1", and -1 as an empty "".
        builder.append("\"coppa\":").append("\"").append(coppa > -1 ? coppa : "").append("\",");

        if( !TextUtils.isEmpty(videoType) ){
            builder.append("\"video_type\":").append("\"").append(videoType).append("\",");
        }
        if (!TextUtils.isEmpty(videoPosition)) {
            builder.append("\"video_position\":").append("\"").append(videoPosition).append("\",");
        }
        // Unlike the optional entries around it, log_type is always present, even as "null".
        builder.append("\"log_type\":").append("\"").append(logType).append("\",");
        if(!TextUtils.isEmpty(dspName)) {
            builder.append("\"dsp_name\":").append("\"").append(dspName).append("\",");
        }

        //remove last separator
        if (builder.lastIndexOf(",") == builder.length() - 1) builder.deleteCharAt(builder.length() - 1);
        builder.append("}");

        return builder.toString();
    }

    public static class Builder {

        private final String mediaKey;
        private final String adUnitId;
        private String network;
        private String adFormat;
        private int fullscreen;
        private String adSource;
        private String adTag;
        private AdConfig.AdType adType;
        private int width;
        private int height;
        private String carrier;
        private String pkgName;
        private String videoType;
        private String videoPosition;
        private String logType;
        private String dspName;
        private String extraInfo;
        private String message;
        private String data;

        /**
         * Only the two ids are required; every other value is optional.
         */
        public Builder(String mediaKey, String adUnitId){
            this.mediaKey = mediaKey;
            this.adUnitId = adUnitId;
        }

        public Builder setNetwork(String network){
            this.network = network;
            return this;
        }

        public Builder setAdFormat(String adFormat) {
            this.adFormat = adFormat;
            return this;
        }
        public Builder setFullscreen(int fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }
        public Builder setCarrier(String carrier) {
            this.carrier = carrier;
            return this;
        }
        public Builder setPkgName(String pkgName) {
            this.pkgName = pkgName;
            return this;
        }
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }


}
