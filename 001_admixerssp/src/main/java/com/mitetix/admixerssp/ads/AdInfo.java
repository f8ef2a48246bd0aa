/*
 * Holds the settings for one ad request: the unit id, retry limits, interstitial type, timeout and
 * options, mute, mediation flag, custom parameters and per-adapter JSON options. Callers set
 * values through the chained Builder setters and then call build(), which copies each field into a
 * new AdInfo. After construction only closeButtonDelay and the public adSerial can change. The
 * customParams map and the per-adapter map are passed by reference, not copied, so any Builder
 * call made after build() shows up in every AdInfo that Builder has produced.
 */
package com.mitetix.admixerssp.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
    private final String adUnitId;
    private final int maxRetryCountInSlot;
    private final boolean isRetry;
    private final int interstitialTimeout;
    private final InterstitialAdType interstitialAdType;
    private final PopupInterstitialAdOption popupAdOption;
    private final boolean isUseBackgroundAlpha;
    private final Map<String, String> customParams;
    private final boolean mute;
    private final boolean showReportIcon;
    private final boolean showCloseButton;
    /**
     * The initializer here is always overwritten by the constructor with the Builder's value.
     */
    private boolean isUseMediation = true;
    /**
     * Public and not set by the Builder, so it starts at 0 until outside code assigns it.
     */
    public int adSerial;
    /**
     * The native layout binder; AMMNativeAdView fills it from its own binder when a load starts.
     */
    public NativeAdViewBinder adViewBinder;
    private int bound = 100;
    /**
     * The constructor replaces this empty map with the Builder's own map, keyed by adapter name,
     * holding one JSONObject per adapter.
     */
    private HashMap<String, JSONObject> adapterAdInfo = new HashMap<>();
    /**
     * Not supplied by the Builder; it stays 0 until setCloseButtonDelay is called on the built
     * object.
     */
    private int closeButtonDelay = 0;

    public enum InterstitialAdType {
        Basic,
        Popup,
        CountDown
    }

    private AdInfo(@NonNull Builder builder) {
        adUnitId = builder.adUnitId;
        maxRetryCountInSlot = builder.maxRetryCountInSlot;
        isRetry = builder.isRetry;
        interstitialTimeout = builder.interstitialTimeout;
        interstitialAdType = builder.interstitialAdType;
        popupAdOption = builder.popupAdOption;
        isUseBackgroundAlpha = builder.isUseBackgroundAlpha;
        // The same map instance the caller passed in, or null if setCustomParams was never called
        // or was given null.
        customParams = builder.customParams;
        mute = builder.mute;
        showReportIcon = builder.showReportIcon;
        showCloseButton = builder.showCloseButton;
        bound = builder.bound;
        isUseMediation = builder.isUseMediation;
        // The Builder's map itself is shared, so later setAdapterAdInfo or setViewIds calls still
        // change this object's lookups.
        adapterAdInfo = builder.adapterAdInfo;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getMaxRetryCountInSlot() {
        return maxRetryCountInSlot;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public int getInterstitialTimeout() {
        return interstitialTimeout;
    }

    public InterstitialAdType getInterstitialAdType() {
        return interstitialAdType;
    }

    public PopupInterstitialAdOption getPopupAdOption() {
        return popupAdOption;
    }

    public boolean isUseBackgroundAlpha() {
        return isUseBackgroundAlpha;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public boolean getMuteState() {
        return mute;
    }

    public boolean getIsUseMediation() {
        return isUseMediation;
    }

    public boolean showReportIcon() {
        return showReportIcon;
    }

    public boolean showCloseButton() {
        return showCloseButton;
    }

    public int getBound() {
        return bound;
    }

    /** The unit's configured width in dp; 0 while the unit's config is not known. */
    public int getWidth() {
        return AdMixer.getInstance().getWidth(adUnitId);
    }

    /** The unit's configured height in dp; 0 while the unit's config is not known. */
    public int getHeight() {
        return AdMixer.getInstance().getHeight(adUnitId);
    }

    public int getCloseButtonDelay() {
        return closeButtonDelay;
    }

    public NativeAdViewBinder getAdViewBinder() {
        return adViewBinder;
    }

    public void setCloseButtonDelay(int delay) {
        closeButtonDelay = delay;
    }

    /**
     * Returns the live JSONObject built up by the Builder setters, or null for an adapter name
     * that was never configured.
     */
    public JSONObject getAdapterAdInfo(String adapter) {
        if (adapterAdInfo.containsKey(adapter)) {
            return adapterAdInfo.get(adapter);
        }

        return null;
    }

    public static class Builder {
        private final String adUnitId;
        public Map<String, String> customParams;
        /**
         * A value of -1 is kept unless maxRetryCountInSlot is called; it is passed through
         * unchanged.
         */
        private int maxRetryCountInSlot = -1;
        private boolean isRetry = false;
        private int interstitialTimeout = 0;
        private InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
        private PopupInterstitialAdOption popupAdOption;
        private boolean isUseBackgroundAlpha = true;
        private boolean mute = false;
        private boolean isUseMediation = true;
        private boolean showReportIcon = false;
        private boolean showCloseButton = false;
        /**
         * A raw map whose values are always JSONObject, which is why each setter casts on lookup.
         */
        private HashMap adapterAdInfo = new HashMap<>();
        private int bound = 100;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * Each call makes a new AdInfo, but every instance from the same Builder shares the
         * customParams and adapter maps.
         */
        public AdInfo build() {
            return new AdInfo(this);
        }

        public Builder maxRetryCountInSlot(int count) {
            maxRetryCountInSlot = count;
            return this;
        }

        /**
         * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
         */
        public Builder isRetry(Boolean useRetry) {
            isRetry = useRetry;
            return this;
        }

        /**
         * Takes seconds and stores milliseconds, e.g. 5 becomes 5000; the default 0 is stored as
         * is.
         */
        public Builder interstitialTimeout(int time) {
            interstitialTimeout = time * 1000;
            return this;
        }

        public Builder interstitialAdType(InterstitialAdType type) {
            interstitialAdType = type;
            return this;
        }

        public Builder popupAdOption(PopupInterstitialAdOption option) {
            popupAdOption = option;
            return this;
        }

        public Builder isUseBackgroundAlpha(Boolean use) {
            isUseBackgroundAlpha = use;
            return this;
        }

        /**
         * Both branches store the argument as given, so null clears any earlier map.
         */
        public Builder setCustomParams(Map<String,String> customParams) {
            if (customParams != null) {
                this.customParams = customParams;
            } else {
                this.customParams = null;
            }
            return this;
        }

        public Builder setMute(boolean state) {
            mute = state;
            return this;
        }

        public Builder setIsUseMediation(boolean isUseMediation) {
            this.isUseMediation = isUseMediation;
            return this;
        }

        public Builder setBound(int bound) {
            this.bound = bound;
            return this;
        }

        public Builder showReportIcon(boolean show) {
            showReportIcon = show;
            return this;
        }

        public Builder showCloseButton(boolean show) {
            showCloseButton = show;
            return this;
        }

        /**
         * Gets the adapter's JSONObject, creating and registering it on first use, then writes one
         * string entry; a repeated key overwrites the earlier value.
         */
        public Builder setAdapterAdInfo(String adapter, String key, String value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }

            // An empty or null key and value fall back, so setAdapterAdInfo("x", null, null)
            // stores "adSize" → "BANNER" for adapter "x".
            if (TextUtils.isEmpty(key)) key = "adSize";
            if (TextUtils.isEmpty(value)) value = "BANNER";

            try {
                jo.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Shares the get-or-create step above and stores an int under the fixed key
         * "nativeLayout", replacing any earlier value.
         */
        public Builder setNativeLayoutAdInfo(String adapter, int value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }

            try {
                jo.put("nativeLayout", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Same pattern; stores the int under "iv_icon".
         */
        public Builder setIconImageId(String adapter, int value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }

            try {
                jo.put("iv_icon", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Same pattern; stores the int under "tv_title".
         */
        public Builder setTitleId(String adapter, int value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }

            try {
                jo.put("tv_title", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Same pattern; stores the int under "setAdvertiserId".
         */
        public Builder setAdvertiserId(String adapter, int value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }

            try {
                jo.put("setAdvertiserId", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Same pattern; stores the int under "tv_desc".
         */
        public Builder setDescriptionId(String adapter, int value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }

            try {
                jo.put("tv_desc", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Same pattern; stores the int under "iv_main".
         */
        public Builder setMainViewId(String adapter, int value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }

            try {
                jo.put("iv_main", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Same pattern; stores the int under "btn_cta".
         */
        public Builder setCtaId(String adapter, int value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }

            try {
                jo.put("btn_cta", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Copies every entry into the adapter's JSONObject, so its keys can overwrite the ones
         * written by the fixed-key setters; a null map throws NullPointerException.
         */
        public Builder setViewIds(String adapter, Map<String, Integer> value) {
            JSONObject jo;
            if (adapterAdInfo.containsKey(adapter)) {
                jo = (JSONObject)adapterAdInfo.get(adapter);
            } else {
                jo = new JSONObject();
                adapterAdInfo.put(adapter, jo);
            }
            // Each put gets its own try block, so one failed entry does not stop the others from
            // being written.
            for(Map.Entry<String, Integer> entry : value.entrySet()) {
                try {
                    jo.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }
    }
}
