/*
 * Stores per-unit mediation counters in the private "AdMixerPolicy" preferences. It also lazily
 * loads the last saved config JSON from the same file into AdUnit objects through ConfigMapper.
 * The AdUnitRegistry passed in is kept as adUnitStore for callers such as AdUnitPortionChecker.
 * Only the application context is kept, so an Activity passed in is not retained.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.MixerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ConfigRepositoryImpl implements ConfigCallback {
    public final Context appContext;
    public final AdUnitRegistry adUnitStore;
    public boolean loaded = false;
    public ConfigManager listener;
    public MixerHolder mixerHolder;
    public HashMap<String, AdUnit> adUnitMap;

    public ConfigRepositoryImpl(Context context, AdUnitRegistry adUnitRegistry) {
        this.appContext = context.getApplicationContext();
        this.adUnitStore = adUnitRegistry;
    }

    public final void saveTotalRollingCount(final int rollingCount, final String adUnitId) {
        SharedPreferences prefs = appContext.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is "total_rolling_count_" plus the unit id. apply() updates memory at once and
        // writes to disk asynchronously, so a read right after sees the new value.
        editor.putInt("total_rolling_count_" + adUnitId, rollingCount).apply();
    }

    public final int getTotalRollingCount(final String adUnitId) {
        // A unit with no stored count reads as 0.
        return appContext.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE).getInt("total_rolling_count_" + adUnitId, 0);
    }

    public final void saveSelectedCount(final int selectedCount, final String adUnitId, final String adNetwork) {
        SharedPreferences prefs = appContext.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key puts the network name first; for example, network "abc" and unit "u1" give
        // "abc_selected_count_u1".
        editor.putInt(adNetwork + "_selected_count_" + adUnitId, selectedCount).apply();
    }

    /**
     * Loads the last saved config from prefs once; later calls return the same map.
     */
    public final synchronized Map<String, AdUnit> loadCachedConfig() {
        if (loaded) {
            return adUnitMap;
        }
        // The flag is set before parsing, so a missing, empty or unparsable cache is not retried,
        // and later calls return adUnitMap, which is still null in that case.
        loaded = true;
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE);
            String cachedJson = prefs.getString("AdMixerLastConfigJson", null);
            if (cachedJson != null && !cachedJson.isEmpty()) {
                JSONObject configObj = new JSONObject(cachedJson);
                ArrayList<AdUnit> adUnits = ConfigMapper.mapAdUnits(configObj);
                HashMap<String, AdUnit> map = new HashMap<>();
                for (AdUnit adUnit : adUnits) {
                    // When two units share an id, the later one in the list replaces the earlier.
                    map.put(adUnit.getAdUnitId(), adUnit);
                }
                adUnitMap = map;
                AdMixerLog.d("ConfigRepositoryImpl", "[WARMUP] Loaded %d cached AdUnit(s) from prefs.", map.size());
            }
        } catch (Exception e) {
            AdMixerLog.w("ConfigRepositoryImpl", "[WARMUP] Failed to load cached config: %s", e.getMessage());
        }
        return adUnitMap;
    }

}
