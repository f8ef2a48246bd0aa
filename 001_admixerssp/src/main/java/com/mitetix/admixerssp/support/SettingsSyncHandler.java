/*
 * Applies a server settings JSON response to local state. It reads the mixer from the owning
 * repository's holder, copies the "media" fields into shared preferences, and restarts bundle
 * collection with the new interval. It then maps the response into ad units, passes each one to
 * the config holder, and queues adapter pre-initialization for the whole list. Parse errors are
 * logged under CONFIG_LOAD_FAILED and do not stop the final listener notification.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.MixerHolder;
import com.mitetix.admixerssp.common.error.ErrorCode;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Settings 응답 핸들러.
 */
public final class SettingsSyncHandler {
    public final ConfigRepositoryImpl owner;

    public SettingsSyncHandler(ConfigRepositoryImpl owner) {
        this.owner = owner;
    }

    public final void onSettingsReceived(JSONObject config) {
        MixerHolder mixerHolder = owner.mixerHolder;
        // With no mixerHolder, settings are not stored and listeners are not notified.
        if (mixerHolder == null) return;

        AdMixerLog.d("AdMixer", "[CALLBACK] Server settings synchronized successfully.");

        AdMixer m = mixerHolder.mixer;
        try {
            // When "media" is absent, no preference is written, so earlier stored values stay in
            // place.
            JSONObject mediaInfo = config.optJSONObject("media");
            if (mediaInfo != null) {
                SharedPrefs.putInt(m.context, "bg_req_yn",
                        mediaInfo.optInt("bg_req_yn", 0));
                SharedPrefs.putInt(m.context, "error_send_yn",
                        mediaInfo.optInt("error_send_yn", 0));
                SharedPrefs.putString(m.context, "error_send_url",
                        mediaInfo.optString("error_send_url", ""));
                // The refresh interval falls back to 1800 when the server omits it.
                SharedPrefs.putInt(m.context, "interval",
                        mediaInfo.optInt("interval", 1800));
                SharedPrefs.putString(m.context, "debug_yn",
                        mediaInfo.optString("debug_yn", "0"));
                // A missing bundle_interval caches and schedules 0. The cache is written before
                // scheduling, so the stored value matches what was scheduled.
                int bundleInterval = mediaInfo.optInt("bundle_interval", 0);
                SharedPrefs.putInt(m.context, "bundle_interval_cached", bundleInterval);
                m.scheduleBundleCollection(bundleInterval);
            }

            // Without a config holder, no units are mapped and no adapter pre-init is queued.
            if (m.configHolder != null) {
                ArrayList<AdUnit> units = ConfigMapper.mapAdUnits(config);
                for (AdUnit unit : units) {
                    m.configHolder.handleConfigUpdate(unit);
                }
                // Pre-init is queued only after every unit has gone through handleConfigUpdate.
                m.queueAdapterPreInit(units);
            }
        } catch (Exception e) {
            // Preferences written before the exception are not rolled back. A null config also
            // lands here, because optJSONObject throws on it.
            AdMixerLog.w("AdMixer", "[ERR:%d] Config parse failed: %s",
                    ErrorCode.CONFIG_LOAD_FAILED.getCode(), e.getMessage());
        }

        // Runs even after a parse failure, so listeners fire once for every response that reaches
        // past the mixerHolder check.
        m.notifyServerConfigListeners();
    }
}
