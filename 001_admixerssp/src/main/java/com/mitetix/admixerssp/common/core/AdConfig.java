/*
 * Holds the settings of one ad request as fixed values, built in two steps. AdConfigBuilder takes
 * the five required values in its constructor, and its optional with methods fill in the rest.
 * build then copies every builder field into a new AdConfig. The defaults live on the builder: not
 * fullscreen, AdType.Basic, cancelable, and strings, binder and popup options left null. Close-popup
 * settings arrive as a JSON object and are turned into a PopupOptions while building.
 */
package com.mitetix.admixerssp.common.core;

import android.text.TextUtils;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig implements Serializable {

  private final String mediaKey;
  private final String adUnitId;
  private final String format;

  private final int width;
  private final int height;

  private final int fullscreen;
  private final int skipTime;

  private final PopupOptions popupOptions;
  private final AdType adType;
  private final boolean cancelable;
  private final NativeAdViewBinder binder;

  private final String videoType;
  private final String videoPlacement;
  private final String clickUrl;
  private final boolean muted;
  private final String extra;

  /**
   * Fields are copied one by one, so the builder can be changed and built again without affecting
   * configs already made.
   */
  private AdConfig(AdConfigBuilder adConfigBuilder) {
    this.mediaKey = adConfigBuilder.mediaKey;
    this.adUnitId = adConfigBuilder.adUnitId;
    this.format = adConfigBuilder.format;

    this.width = adConfigBuilder.width;
    this.height = adConfigBuilder.height;

    this.fullscreen = adConfigBuilder.fullscreen;
    this.skipTime = adConfigBuilder.skipTime;

    this.popupOptions = adConfigBuilder.popupOptions;
    this.adType = adConfigBuilder.adType;
    this.cancelable = adConfigBuilder.cancelable;

    this.binder = adConfigBuilder.binder;

    this.videoType = adConfigBuilder.videoType;
    this.videoPlacement = adConfigBuilder.videoPlacement;
    this.clickUrl = adConfigBuilder.clickUrl;
    this.muted = adConfigBuilder.muted;
    this.extra = adConfigBuilder.extra;
  }

  /**
   * 매체 키값
   */
  public String getMediaKey() {
    return mediaKey;
  }

  /**
   * 매체내 고유ID
   */
  public String getAdUnitId() {
    return adUnitId;
  }

  /**
   * 광고 포맷 (예: banner)
   */
  public String getFormat() {
    return format;
  }

  /**
   * 가로 크기
   */
  public int getWidth() {
    return width;
  }

  /**
   * 세로 크기
   */
  public int getHeight() {
    return height;
  }

  /**
   * 전면 광고 여부
   */
  public int getFullscreen() {
    return fullscreen;
  }

  /**
   * 스킵 시간
   */
  public int getSkipTime() {
    return skipTime;
  }

  /**
   * 닫기 버튼 관련 옵션
   */
  public PopupOptions getPopupOptions() {
    return popupOptions;
  }

  /**
   * 카운트다운 전면 or 팝업 전면 (interstitial 타입만)
   */
  public AdType getAdType() {
    return adType;
  }

  public boolean isCancelable() {
    return cancelable;
  }

  /**
   * 네이티브 광고 뷰 바인더
   */
  public NativeAdViewBinder getBinder() {
    return binder;
  }

  public String getVideoType() {
    return videoType;
  }

  public String getClickUrl() {
    return clickUrl;
  }

  /**
   * 음소거 여부
   */
  public boolean isMuted() {
    return muted;
  }

  public String getExtra() {
    return extra;
  }

  public static class AdConfigBuilder {

    private final String mediaKey;
    private final String adUnitId;
    private final String format;
    private final int width;
    private final int height;

    private int fullscreen = 0;
    /**
     * Stays 0 unless withSkipTime is called; muted likewise stays false unless setMuted is
     * called.
     */
    private int skipTime;

    private PopupOptions popupOptions;
    private AdType adType = AdType.Basic;
    private boolean cancelable = true;

    private NativeAdViewBinder binder;

    private String videoType;
    private String videoPlacement;
    private String clickUrl;
    private boolean muted;
    private String extra;

    public AdConfigBuilder(String mediaKey, String adUnitId, String format, int width, int height) {
      this.mediaKey = mediaKey;
      this.adUnitId = adUnitId;
      this.format = format;
      this.width = width;
      this.height = height;
    }

    /**
     * 전면 광고 여부
     */
    public AdConfigBuilder withFullscreen(int fullscreen) {
      this.fullscreen = fullscreen;
      return this;
    }

    /**
     * 스킵 시간
     */
    public AdConfigBuilder withSkipTime(int skipTime) {
      this.skipTime = skipTime;
      return this;
    }

    /**
     * 닫기 옵션 설정
     */
    public AdConfigBuilder withPopupOptions(JSONObject popupInfoJO) {
      // Each call starts from a fresh PopupOptions, so options from an earlier call are replaced,
      // not merged. popupInfoJO must not be null, because only JSONException is caught below.
      this.popupOptions = new PopupOptions();

      try {
        // Keys missing from the JSON keep the defaults of PopupOptions, such as a closeBound of
        // 100 and fallback texts and colors.
        if (popupInfoJO.has("disable_backKey")) {
          this.popupOptions.setBackKeyDisabled(popupInfoJO.getBoolean("disable_backKey"));
        }

        if (popupInfoJO.has("left_button_text")) {
          this.popupOptions.setCloseText(popupInfoJO.getString("left_button_text"));
        }

        if (popupInfoJO.has("left_button_color")) {
          this.popupOptions.setButtonColor(popupInfoJO.getString("left_button_color"));
        }

        if (popupInfoJO.has("right_button_text")) {
          this.popupOptions.setExitText(popupInfoJO.getString("right_button_text"));
        }

        if (popupInfoJO.has("right_button_color")) {
          this.popupOptions.setRightButtonColor(popupInfoJO.getString("right_button_color"));
        }

        if (popupInfoJO.has("button_frame_color")) {
          this.popupOptions.setFrameColor(popupInfoJO.getString("button_frame_color"));
        }

        if (popupInfoJO.has("use_right_button")) {
          this.popupOptions.setUseRightButton(popupInfoJO.getBoolean("use_right_button"));
        }

        if (popupInfoJO.has("countdown_type")) {
          this.popupOptions.setCountdownType(popupInfoJO.getInt("countdown_type"));
        }

        if (popupInfoJO.has("countdown_type_count")) {
          this.popupOptions.setCountdownCount(popupInfoJO.getInt("countdown_type_count"));
        }

        if (popupInfoJO.has("close_bound")) {
          this.popupOptions.setCloseBound(popupInfoJO.getInt("close_bound"));
        }

        AdMixerLog.d("AdMixer Popup Option Set");
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return this;
    }

    /**
     * 광고타입 (interstitial 타입만)
     */
    public AdConfigBuilder withAdType(AdType adType) {
      this.adType = adType;
      AdMixerLog.d("AdMixer Interstitial Ad Type Set : " + adType);
      return this;
    }

    public AdConfigBuilder withCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    /**
     * 네이티브 뷰 바인더
     */
    public AdConfigBuilder withBinder(NativeAdViewBinder binder) {
      this.binder = binder;
      return this;
    }

    public AdConfigBuilder withVideoType(String videoType) {
      this.videoType = videoType;
      return this;
    }

    public AdConfigBuilder withVideoPlacement(String videoPlacement) {
      this.videoPlacement = videoPlacement;
      return this;
    }

    public AdConfigBuilder withClickUrl(String clickUrl) {
      // Null and empty both become "", so once this is called getClickUrl never returns null; if
      // it is never called, the value stays null.
      if (!TextUtils.isEmpty(clickUrl)) {
        this.clickUrl = clickUrl;
      } else {
        this.clickUrl = "";
      }

      return this;
    }

    /**
     * 음소거 여부
     */
    public void setMuted(boolean muted) {
      // Returns void, so it cannot be chained and must be called as a separate statement before
      // build.
      this.muted = muted;
    }

    public AdConfigBuilder withExtra(String extra) {
      if (!TextUtils.isEmpty(extra)) {
        this.extra = extra;
      } else {
        // Same rule as withClickUrl: null or empty is stored as "", and the value stays null only
        // when this method is never called.
        this.extra = "";
      }

      return this;
    }

    public AdConfig build() {
      // Each call makes a new AdConfig from the builder's current state, so one builder can
      // produce several configs.
      return new AdConfig(this);
    }
  }

  /**
   * Basic is the builder default; withAdType is the only way to choose Popup or Countdown.
   */
  public enum AdType {
    Basic, // 기본
    Popup, // 닫기팝업형
    Countdown, // 카운트다운형
  }

  public enum VideoPosition {
    NONE, // 없음
    InStream, // 인스트림
    OutStream, // 아웃 스트림
    Reward // 보상
  }
}
