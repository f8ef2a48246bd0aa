/*
 * Holds SDK-wide static values: the version name, a request timeout, server endpoint URLs,
 * ad-format names and SDK package prefixes. The class is abstract and has only static members, so
 * its fields are read directly rather than through an instance.
 */
package com.mitetix.admixerssp.common;

public abstract class Constants {

    /**
     * Also forms the AdMixerLog tag, e.g. AdMixerSDK::2.2.0.
     */
    public static final String VERSION_NAME = "2.2.0";
    /**
     * 20000 ms, i.e. 20 seconds.
     */
    public static final long timeoutMillis = 20000;

    /**
     * Not final, so this value can be replaced at runtime, as can adsUrl, hadsUrl and networkLogUrl; rewardPaidUrl is final.
     */
    public static String mediaConfigUrl = new StringBuilder()
        .append("https:")
        .append('/')
        .append('/')
        .append("ssp.example")
        .append("/api/v1/mda/media-conf")
        .toString();

    public static String networkLogUrl = new StringBuilder()
        .append("https:")
        .append('/')
        .append('/')
        .append("ssp.example")
        .append("/api/v1/mda/network-log")
        .toString();

    /**
     * The event type is fixed in the query string, so this URL reports only reward payments.
     */
    public static final String rewardPaidUrl = new StringBuilder()
        .append("https:")
        .append('/')
        .append('/')
        .append("ssp.example")
        .append("/api/v1/mda/network-event-log?event=rewardPaid")
        .toString();

    /**
     * Also non-final and replaceable at runtime, though written as a plain literal rather than
     * built up piece by piece.
     */
    public static String gaUrl = "https://ssp.example/api/v1/mda/ga";

    public static String adsUrl = new StringBuilder()
        .append("https:")
        .append('/')
        .append('/')
        .append("ssp.example")
        .append("/api/v1/mad/ads")
        .toString();

    public static String hadsUrl = new StringBuilder()
        .append("https:")
        .append('/')
        .append('/')
        .append("ssp.example")
        .append("/api/v1/mad/hads")
        .toString();

    public static final String ADFORMAT_BANNER = "banner";
    public static final String ADFORMAT_INTERSTITIAL = "interstitial";
    public static final String ADFORMAT_NATIVE = "native";
    public static final String ADFORMAT_VIDEO = "video";
    public static final String ADFORMAT_REWARD = "reward";

    public static final String[] sdkPackagePrefixes = new String[]{
            "com.mitetix.admixerssp.core",
            "com.admixer",
            "com.admixer.core",
            "com.mitetix.admanager"
    };

}
