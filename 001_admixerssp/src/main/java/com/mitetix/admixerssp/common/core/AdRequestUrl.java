/*
 * Builds the query string of a GET request from values collected by the Builder. toUrl writes the
 * parameters common to every request, then adds a further set chosen by which path fragment
 * baseUrl contains: ad parameters for /ads, network log parameters for /network-log, and flag and
 * package for /ga. Device values come from CommonUtils, the default locale and AdMixer at call time.
 * Values are appended without URL-encoding, and an unset String appears as the text null.
 */
package com.mitetix.admixerssp.common.core;

import android.text.TextUtils;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.support.CommonUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * 광고 요청 URL 클래스
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class AdRequestUrl {
    private final String baseUrl;
    private final String mediaKey;
    private final String adUnitId;
    private final String network;
    private final String adFormat;
    private final int fullscreen;
    private final String flag;
    private final AdConfig.AdType adType;
    private final int width;
    private final int height;
    private final String carrier;
    private final String bundle;
    private final String videoType;
    private final String packageName;
    private final String videoPosition;
    private final String logType;
    private final String dspName;
    private final String impResult;
    private final String networkSucc;
    private final String networkFail;
    private final AdRequestUrlParams params;

    // Copies every builder field, so later setter calls on the same builder do not change an
    // AdRequestUrl already built.
    public AdRequestUrl(Builder builder){
        this.baseUrl = builder.baseUrl;
        this.mediaKey = builder.mediaKey;
        this.adUnitId = builder.adUnitId;
        this.network = builder.network;
        this.adFormat = builder.adFormat;
        this.fullscreen = builder.fullscreen;
        this.flag = builder.flag;
        this.packageName = builder.packageName;
        this.adType = builder.adType;
        this.width = builder.width;
        this.height = builder.height;
        this.carrier = builder.carrier;
        this.bundle = builder.bundle;
        this.videoType = builder.videoType;
        this.videoPosition = builder.videoPosition;
        this.logType = builder.logType;
        this.dspName = builder.dspName;
        this.impResult = builder.impResult;
        this.networkSucc = builder.networkSucc;
        this.networkFail = builder.networkFail;
        this.params = null;
    }

    /** The newer callers' form: the same query as toUrl, plus the values only they set (see buildUrl). */
    public AdRequestUrl(AdRequestUrlParams params) {
        this.baseUrl = params.baseUrl;
        this.mediaKey = params.mediaKey;
        this.adUnitId = params.adUnitId;
        this.network = params.network;
        this.adFormat = params.adFormat != null ? params.adFormat : params.mediaType;
        this.fullscreen = Math.max(params.fullscreen, params.interstitial);
        this.flag = null;
        this.packageName = params.packageName;
        // AXAdInfo has only the basic interstitial type.
        this.adType = AdConfig.AdType.Basic;
        this.width = params.width;
        this.height = params.height;
        this.carrier = params.carrier;
        this.bundle = params.bundleId != null ? params.bundleId : params.packageName;
        this.videoType = params.videoType;
        this.videoPosition = params.videoPlacement;
        this.logType = params.logType;
        this.dspName = null;
        this.impResult = params.impResult;
        this.networkSucc = params.successCount;
        this.networkFail = params.failCount;
        this.params = params;
    }

    /** toUrl, then the newer values that are set, URL-encoded. */
    public String buildUrl() {
        StringBuilder builder = new StringBuilder(toUrl());
        if (params == null) return builder.toString();
        if (params.fullscreenMode != 0) append(builder, "fullscreen", String.valueOf(params.fullscreenMode));
        if (width > 0 && height > 0) {
            append(builder, "width", String.valueOf(width));
            append(builder, "height", String.valueOf(height));
        }
        if (params.unitWidth > 0 && params.unitHeight > 0) {
            append(builder, "size", params.unitWidth + "x" + params.unitHeight);
        }
        append(builder, "adapter_version", params.adapterVersion);
        append(builder, "request_index", params.requestIndex);
        append(builder, "extra", params.extraParam);
        append(builder, "gdpr_consent", params.tcfConsent);
        append(builder, "tag", params.tag);
        append(builder, "imp_count", params.impCount);
        append(builder, "network_skip", params.skipCount);
        if (params.adPerformanceValues != null) {
            append(builder, "pf", new org.json.JSONObject(params.adPerformanceValues).toString());
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, String key, String value) {
        if (TextUtils.isEmpty(value)) return;
        try {
            builder.append('&').append(key).append('=').append(java.net.URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException ignored) {
        }
    }

    public String toUrl() {

        // baseUrl must not already carry a query, since the first parameter is joined with "?".
        StringBuilder builder = new StringBuilder(baseUrl);

        // mediaKey and adUnitId are appended raw, so callers must pass values that are already
        // safe in a query.
        builder.append("?media_key=").append(mediaKey);
        builder.append("&adunit_id=").append(adUnitId);
        builder.append("&platform=").append("android");
        builder.append("&os=").append("android");
        builder.append("&osv=").append(CommonUtils.getOsVersion());
        builder.append("&sdkv=").append("1.0.14_so");
        builder.append("&model=").append(CommonUtils.getModel());
        builder.append("&lang=").append(Locale.getDefault().getLanguage());
        builder.append("&network=").append(network);

        String adid = CommonUtils.getAdId();
        // The advertising id is sent as ifa only when one is available.
        if(adid != null) builder.append("&ifa=").append(adid);

        if (!TextUtils.isEmpty(adFormat)) builder.append("&adformat=").append(adFormat);

        // The checks run in order and match anywhere in the URL, so one containing both "/ads" and
        // "/ga" takes the ads branch, and one matching none gets only the common parameters.
        if(baseUrl.contains("/ads")) {
            // Only a banner with fullscreen equal to 1 gets fullscreen_type, and then adType must
            // be set.
            if (Objects.equals(adFormat, "banner") && fullscreen == 1) {
                builder.append(adType.equals(AdConfig.AdType.Basic) ? "&fullscreen_type=basic" : "&fullscreen_type=popup");
            }

            // ifa_use is "0" when ad tracking is limited and "1" otherwise.
            builder.append("&ifa_use=").append(CommonUtils.isAdIdLimited() ? "0" : "1");
            builder.append("&carrier=").append(carrier);
            // carrier and bundle always appear on this branch, as null when never set.
            builder.append("&bundle=").append(bundle);

            //coppa
            int coppa = AdMixer.getTagForChildDirectedTreatment();
            // Negative values send an empty coppa: 1 gives coppa=1, and -1 gives coppa= with no
            // value.
            builder.append("&coppa=").append(coppa > -1 ? coppa : "");

            if (!TextUtils.isEmpty(videoType)) builder.append("&video_type=").append(videoType);
            if (!TextUtils.isEmpty(videoPosition)) builder.append("&video_position=").append(videoPosition);

        } else if(baseUrl.contains("/network-log")) {
            // This branch needs logType set, since it is compared with "imp" directly.
            builder.append("&log_type=").append(logType);

            // imp_result is added only when logType is exactly "imp".
            if(logType.equals("imp")) {
                builder.append("&imp_result=").append(impResult);
            }

            if(!TextUtils.isEmpty(dspName)) {
                builder.append("&dsp_name=").append(dspName);
            }

            // Known network names become numeric codes, and any other name is sent as is: "Pangle"
            // gives network_fail=7, while an unlisted "Foo" gives network_fail=Foo.
            if(!TextUtils.isEmpty(networkFail)) {
                if(networkFail.equals("AdMixer")) {
                    builder.append("&network_fail=").append("1");
                } else if(networkFail.equals("AdManager")) {
                    builder.append("&network_fail=").append("2");
                } else if(networkFail.equals("KaKao Adfit")) {
                    builder.append("&network_fail=").append("4");
                } else if(networkFail.equals("MobWith")) {
                    builder.append("&network_fail=").append("5");
                } else if(networkFail.equals("AppLovin")) {
                    builder.append("&network_fail=").append("6");
                } else if(networkFail.equals("Pangle")) {
                    builder.append("&network_fail=").append("7");
                } else if(networkFail.equals("UnityAds")) {
                    builder.append("&network_fail=").append("8");
                } else {
                    builder.append("&network_fail=").append(networkFail);
                }
            }

            // Same mapping as network_fail, applied to networkSucc; an empty or null value omits
            // the parameter.
            if(!TextUtils.isEmpty(networkSucc)) {
                if(networkSucc.equals("AdMixer")) {
                    builder.append("&network_succ=").append("1");
                } else if(networkSucc.equals("AdManager")) {
                    builder.append("&network_succ=").append("2");
                } else if(networkSucc.equals("KaKao Adfit")) {
                    builder.append("&network_succ=").append("4");
                } else if(networkSucc.equals("MobWith")) {
                    builder.append("&network_succ=").append("5");
                } else if(networkSucc.equals("AppLovin")) {
                    builder.append("&network_succ=").append("6");
                } else if(networkSucc.equals("Pangle")) {
                    builder.append("&network_succ=").append("7");
                } else if(networkSucc.equals("UnityAds")) {
                    builder.append("&network_succ=").append("8");
                } else {
                    builder.append("&network_succ=").append(networkSucc);
                }
            }

        } else if(baseUrl.contains("/ga")) {
            // Unset flag or package values are sent as the text null.
            builder.append("&flag=").append(flag);
            builder.append("&package=").append(packageName);
        }

        return builder.toString();
    }

    // Collects values for AdRequestUrl. Only baseUrl, mediaKey and adUnitId are taken by the
    // constructor, and each setter returns the same builder for chaining.
    public static class Builder {

        private final String baseUrl;
        private final String mediaKey;
        private final String adUnitId;
        private String network;
        private String adFormat;
        private int fullscreen;
        private String flag;
        private String packageName;
        private AdConfig.AdType adType;
        private int width;
        private int height;
        private String carrier;
        private String bundle;
        private String videoType;
        private String videoPosition;
        private String logType;
        private String dspName;
        private String impResult;
        private String networkSucc;
        private String networkFail;

        public Builder(String baseUrl, String mediaKey, String adUnitId){
            this.baseUrl = baseUrl;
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
        /**
         * toUrl compares this with 1 to decide on fullscreen_type; VideoAdLoader passes the
         * config's fullscreen flag here.
         */
        public Builder setFullscreen(int fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }
        public Builder setFlag(String flag) {
            this.flag = flag;
            return this;
        }
        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setAdType(AdConfig.AdType adType) {
            this.adType = adType;
            return this;
        }
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }
        public Builder setCarrier(String carrier) {
            this.carrier = carrier;
            return this;
        }
        public Builder setBundle(String bundle) {
            this.bundle = bundle;
            return this;
        }
        /**
         * The log type matters only on the /network-log branch, where "imp" also adds imp_result.
         */
        public Builder setLogType(String logType){
            this.logType = logType;
            return this;
        }
        public Builder setDspName(String dspName){
            this.dspName = dspName;
            return this;
        }

        public Builder setImpResult(String impResult){
            this.impResult = impResult;
            return this;
        }
        public AdRequestUrl build() {
            return new AdRequestUrl(this);
        }

        public Builder setNetworkSucc(String networkSucc) {
            this.networkSucc = networkSucc;
            return this;
        }

        /**
         * Takes a network name, which toUrl turns into a numeric code when it is one of the listed
         * names.
         */
        public Builder setNetworkFail(String networkFail) {
            this.networkFail = networkFail;
            return this;
        }
    }


}
