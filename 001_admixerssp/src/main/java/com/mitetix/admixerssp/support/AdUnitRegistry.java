package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdUnitRegistry {

    public final Map<String, AdUnit> units = Collections.synchronizedMap(new HashMap<>());

    /**
     * Registered ids map to null until updateAdUnit stores a config. getAdUnit then returns null
     * for both unknown and unconfigured ids.
     */
    public final void registerAdUnit(String unitId) {
        if (unitId == null || unitId.isEmpty()) {
            return;
        }

        // Re-registering never clears a config that is already stored, even one stored at the
        // same time, since the check and the put hold the map's lock together.
        synchronized (this.units) {
            if (!this.units.containsKey(unitId)) {
                AdMixerLog.d("AdUnitRegistry", "[ACTION] Registering AdUnit: %s", unitId);
                this.units.put(unitId, null);
            }
        }
    }

    public final void updateAdUnit(String unitId, AdUnit config) {
        if (unitId == null || unitId.isEmpty()) {
            return;
        }

        AdMixerLog.d("AdUnitRegistry", "[ACTION] Updating AdUnit Config: %s", unitId);
        // A null config is stored as well, which resets the unit to unconfigured.
        this.units.put(unitId, config);
    }

    public final AdUnit getAdUnit(String unitId) {
        if (unitId == null) {
            return null;
        }

        return this.units.get(unitId);
    }

}
