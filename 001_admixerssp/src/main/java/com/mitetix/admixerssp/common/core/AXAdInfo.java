/*
 * Holds the settings of one ad request: the media key and ad unit id, the size in dp, interstitial
 * and close-button options, a native view binder, video options and two video timeouts. Callers
 * fill an AXAdInfo.Builder and call build(). Its private constructor copies each builder field
 * once into final fields and clamps the two timeouts, so nothing changes afterwards. A Builder can
 * also be seeded from an existing AXAdInfo to derive an altered copy.
 */
package com.mitetix.admixerssp.common.core;

import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;

import java.io.Serializable;

public class AXAdInfo implements Serializable {
    /**
     * Video advertisement type.
     */
    public enum VideoAdType {
        /** Not a video ad */
        NONE,
        /** In-stream video ad */
        InStream,
        /** Out-stream video ad */
        OutStream,
        /** Reward video ad */
        Reward
    }

    public enum InterstitialAdType {
        /**
         * Basic interstitial.
         */
        Basic,
        /** With the popup option's buttons. */
        Popup,
        CountDown
    }

    private static final long serialVersionUID = 1L;
    /**
     * Shared fallback for both timeouts: used when a non-positive value reaches the clamp helpers,
     * and also the Builder's starting value for both.
     */
    private static final long DEFAULT_VIDEO_PLAYBACK_TIMEOUT_MS = 12000L;
    /**
     * Lower bound for the playback timeout only; the stall timeout uses the 10 s bound below.
     */
    private static final long MIN_VIDEO_START_TIMEOUT_MS = 5000L;
    private static final long MIN_VIDEO_STALL_TIMEOUT_MS = 10000L;
    /**
     * Upper bound shared by both timeouts.
     */
    private static final long MAX_VIDEO_PLAYBACK_TIMEOUT_MS = 30000L;

    /** Ad request identifier. */
    private final String mediaKey;
    private final String adUnitId;
    /** Ad dimensions in dp. */
    private final int width;
    private final int height;
    private final boolean isLoadOnly;
    /**
     * Held as an int, not a boolean; the Builder starts it at 0 and stores whatever value it is
     * given.
     */
    private final int isInterstitial;
    private final int closeDelay;
    private final InterstitialAdType interstitialAdType;
    /**
     * When set through the Builder this stays within 20..100; the Builder starts it at 100.
     */
    private final int closeButtonBound;
    private final boolean disableBackKey;
    private final NativeAdViewBinder adViewBinder;
    private final String videoType;

    private final String videoPlacement;
    private final String customParams;
    private final boolean mute;
    private final String house;
    private final int adSerial;
    /** Video playback timeout, clamped to 5..30 seconds (12 seconds when not positive). */
    private final long videoPlaybackTimeoutMs;
    /** Video stall timeout, clamped to 10..30 seconds (12 seconds when not positive). */
    private final long videoStallTimeoutMs;


    /**
     * Fields are copied as they stand except the two timeouts, which pass through the clamp
     * helpers, so each stored timeout is positive and inside its range.
     */
    private AXAdInfo(Builder builder) {
        mediaKey = builder.mediaKey;
        adUnitId = builder.adUnitId;
        width = builder.width;
        height = builder.height;
        isLoadOnly = builder.isLoadOnly;
        isInterstitial = builder.isInterstitial;
        closeDelay = builder.closeDelay;
        interstitialAdType = builder.interstitialAdType;
        closeButtonBound = builder.closeButtonBound;
        disableBackKey = builder.disableBackKey;
        adViewBinder = builder.adViewBinder;
        videoType = builder.videoType;
        videoPlacement = builder.videoPlacement;
        customParams = builder.customParams;
        mute = builder.mute;
        house = builder.house;
        adSerial = builder.adSerial;
        videoPlaybackTimeoutMs = clampVideoPlaybackTimeoutMs(builder.videoPlaybackTimeoutMs);
        videoStallTimeoutMs = clampVideoStallTimeoutMs(builder.videoStallTimeoutMs);
    }

    /**
     * A value of 0 or below gives 12000; others are cut to 5000..30000, so 2000 becomes 5000,
     * 20000 stays 20000 and 45000 becomes 30000.
     */
    private static long clampVideoPlaybackTimeoutMs(long timeoutMs) {
        if (timeoutMs <= 0) {
            return DEFAULT_VIDEO_PLAYBACK_TIMEOUT_MS;
        }
        return Math.max(MIN_VIDEO_START_TIMEOUT_MS,
                Math.min(timeoutMs, MAX_VIDEO_PLAYBACK_TIMEOUT_MS));
    }

    /**
     * Same shape as the playback clamp but with a 10000 floor: 7000 becomes 10000, 15000 stays,
     * 60000 becomes 30000, and -1 gives 12000.
     */
    private static long clampVideoStallTimeoutMs(long timeoutMs) {
        if (timeoutMs <= 0) {
            return DEFAULT_VIDEO_PLAYBACK_TIMEOUT_MS;
        }
        return Math.max(MIN_VIDEO_STALL_TIMEOUT_MS,
                Math.min(timeoutMs, MAX_VIDEO_PLAYBACK_TIMEOUT_MS));
    }

    public String getMediaKey() {
        return mediaKey;
    }
    public String getAdUnitId() {
        return adUnitId;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public boolean isLoadOnly() {
        return isLoadOnly;
    }
    public int isInterstitial() {
        return isInterstitial;
    }
    public int getCloseDelay() {
        return closeDelay;
    }
    public InterstitialAdType getInterstitialAdType() {
        return interstitialAdType;
    }
    public int getCloseButtonBound() {
        return closeButtonBound;
    }
    public boolean isDisableBackKey() {
        return disableBackKey;
    }
    public NativeAdViewBinder getAdViewBinder() {
        return adViewBinder;
    }
    public String getVideoType() {
        return videoType;
    }
    public String getVideoPlacement() { return videoPlacement; }
    public String getCustomParams() {
        return customParams;
    }
    public boolean getMuteState() {
        return mute;
    }
    public String getHouse() {
        return house;
    }
    public int getAdSerial() {
        return adSerial;
    }
    /**
     * Returns the value clamped at construction, or 12000 if it is not positive; the stall getter
     * below follows the same rule.
     */
    public long getVideoPlaybackTimeoutMs() {
        return videoPlaybackTimeoutMs > 0 ? videoPlaybackTimeoutMs : DEFAULT_VIDEO_PLAYBACK_TIMEOUT_MS;
    }
    public long getVideoStallTimeoutMs() {
        return videoStallTimeoutMs > 0 ? videoStallTimeoutMs : DEFAULT_VIDEO_PLAYBACK_TIMEOUT_MS;
    }
    /**
     * Mutable collector for AXAdInfo; each setter returns the same Builder so calls can be
     * chained.
     */
    public static class Builder {
        private final String mediaKey;
        private final String adUnitId;
        private final int width;
        private final int height;
        /**
         * Defaults when a setter is never called: not load-only, interstitial 0, Basic type,
         * close-button bound 100, back key disabled, 12000 for both timeouts; other primitives
         * start at 0 or false and other objects at null.
         */
        private boolean isLoadOnly = false;
        private int isInterstitial = 0;
        private int closeDelay;
        private InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
        private int closeButtonBound = 100;
        private boolean disableBackKey = true;
        private NativeAdViewBinder adViewBinder;
        private String videoType;
        private String videoPlacement;
        private String customParams;
        private boolean mute;
        private String house;
        private int adSerial;
        private long videoPlaybackTimeoutMs = DEFAULT_VIDEO_PLAYBACK_TIMEOUT_MS;
        private long videoStallTimeoutMs = DEFAULT_VIDEO_PLAYBACK_TIMEOUT_MS;

        public Builder(String mediaKey, String adUnitId, int width, int height) {
            this.mediaKey = mediaKey;
            this.adUnitId = adUnitId;
            this.width = width;
            this.height = height;
        }

        /**
         * Copies identity, size, load-only and interstitial values, video type and placement,
         * mute, serial, back-key flag and both timeouts from other, which must not be null.
         * closeDelay, interstitialAdType, closeButtonBound, adViewBinder, customParams and house
         * are not copied and keep the Builder defaults. The copied timeouts are already clamped,
         * so build() leaves them unchanged.
         */
        public Builder(AXAdInfo other) {
            this.mediaKey = other.getMediaKey();
            this.adUnitId = other.getAdUnitId();
            this.width = other.getWidth();
            this.height = other.getHeight();
            this.isLoadOnly = other.isLoadOnly();
            this.isInterstitial = other.isInterstitial();
            this.videoType = other.getVideoType();
            this.videoPlacement = other.getVideoPlacement();
            this.mute = other.getMuteState();
            this.adSerial = other.getAdSerial();
            this.disableBackKey = other.isDisableBackKey();
            this.videoPlaybackTimeoutMs = other.getVideoPlaybackTimeoutMs();
            this.videoStallTimeoutMs = other.getVideoStallTimeoutMs();
        }

        public Builder isInterstitial(int isInterstitial) {
            this.isInterstitial = isInterstitial;
            return this;
        }
        public Builder isLoadOnly(boolean isLoadOnly) {
            this.isLoadOnly = isLoadOnly;
            return this;
        }
        public Builder closeDelay(int closeDelay) {
            this.closeDelay = closeDelay;
            return this;
        }
        public Builder closeButtonBound(int closeButtonBound) {
            // Clamps to 20..100: 5 becomes 20, 60 stays 60, 150 becomes 100.
            this.closeButtonBound = Math.max(20, Math.min(100, closeButtonBound));
            return this;
        }

        public Builder interstitialAdType(InterstitialAdType interstitialAdType) {
            this.interstitialAdType = interstitialAdType;
            return this;
        }

        public Builder setDisableBackKey(boolean disableBackKey) {
            this.disableBackKey = disableBackKey;
            return this;
        }

        public Builder setAdViewBinder(NativeAdViewBinder adViewBinder) {
            this.adViewBinder = adViewBinder;
            return this;
        }

        public Builder setVideoType(String videoType) { this.videoType = videoType; return this; }

        public Builder setVideoPlacement(String videoPlacement) { this.videoPlacement = videoPlacement; return this; }

        public Builder setCustomParams(String customParams) {
            // Null becomes an empty string here, but if this setter is never called the field
            // stays null, so getCustomParams() can still return null.
            if (customParams == null) customParams = "";
            this.customParams = customParams;
            return this;
        }

        public Builder setHouse(String house) {
            // Same null-to-empty rule as customParams; an unset house stays null.
            if (house == null) house = "";
            this.house = house;
            return this;
        }

        public Builder setMute(boolean mute) {
            this.mute = mute;
            return this;
        }

        public Builder setAdSerial(int adSerial) { this.adSerial = adSerial; return this; }

        /**
         * Any value is accepted, including 0 or negatives; range checking happens only in the
         * AXAdInfo constructor during build().
         */
        public Builder setVideoPlaybackTimeoutMs(long videoPlaybackTimeoutMs) {
            this.videoPlaybackTimeoutMs = videoPlaybackTimeoutMs;
            return this;
        }

        public Builder setVideoStallTimeoutMs(long videoStallTimeoutMs) {
            this.videoStallTimeoutMs = videoStallTimeoutMs;
            return this;
        }

        /**
         * Each call makes a new AXAdInfo from the current values and applies the timeout clamping
         * at this point.
         */
        public AXAdInfo build() {
            return new AXAdInfo(this);
        }
    }
}
