package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * On a config update, clears the stored rolling counters when network portions differ. It then
 * carries the old in-memory winning network id over to the new unit.
 */
public final class AdUnitPortionChecker {
    public final ConfigRepositoryImpl repository;

    public AdUnitPortionChecker(ConfigRepositoryImpl stateStorage) {
        this.repository = stateStorage;
    }

    public final void handleConfigUpdate(final AdUnit newAdUnit) {
        final String adUnitId = newAdUnit.getAdUnitId();
        AdUnit oldAdUnit = this.repository.adUnitStore.getAdUnit(adUnitId);
        if (oldAdUnit != null) {
            ArrayList<AdNetworkInfo> newNets = newAdUnit.networks;
            ArrayList<AdNetworkInfo> oldNets = oldAdUnit.networks;
            // Only units whose first network has request type 2 are compared. Any other unit goes
            // straight to the carry-over below.
            if (newNets != null && !newNets.isEmpty() && (newNets.get(0)).getNetworkReqType() == 2) {
                boolean portionChanged = false;
                for (AdNetworkInfo newNet : newNets) {
                    boolean match = false;
                    if (oldNets != null) {
                        for (AdNetworkInfo oldNet : oldNets) {
                            if (newNet.getId() == oldNet.getId()) {
                                match = true;
                                if (Double.compare(newNet.getOriginalPortion(), oldNet.getOriginalPortion()) != 0) {
                                    portionChanged = true;
                                }
                                break;
                            }
                        }
                    }
                    // A new network id missing from the old list also counts as a change, and the
                    // first change ends the scan. Networks that were only removed are not detected
                    // by this loop.
                    if (!match || portionChanged) {
                        portionChanged = true;
                        break;
                    }
                }
                if (portionChanged) {
                    AdMixerLog.d("ConfigRepositoryImpl",
                            "[FIX] Portion values changed for AdUnit [" + adUnitId + "]. Resetting rolling counts.");
                    this.repository.saveTotalRollingCount(0, adUnitId);
                    // Counts are cleared under both old and new network names, so a dropped or
                    // renamed network keeps no stale prefs entry.
                    if (oldNets != null) {
                        for (AdNetworkInfo oldNet : oldNets) {
                            this.repository.saveSelectedCount(0, adUnitId, oldNet.getName());
                        }
                    }
                    for (AdNetworkInfo newNet : newNets) {
                        this.repository.saveSelectedCount(0, adUnitId, newNet.getName());
                    }
                }
            }
        }
        final AdUnit storedAdUnit = this.repository.adUnitStore.getAdUnit(newAdUnit.getAdUnitId());
        final int existingWinnerId = (storedAdUnit != null) ? storedAdUnit.winningNetworkId : 0;
        // The reset above touches only prefs. A positive in-memory id is still carried over,
        // while zero or a missing old unit keeps the new unit's own id.
        if (existingWinnerId > 0) {
            newAdUnit.winningNetworkId = existingWinnerId;
        }
        this.repository.adUnitStore.updateAdUnit(newAdUnit.getAdUnitId(), newAdUnit);
    }

    /** A unit with no config yet takes the one cached by an earlier start, if there is one. */
    public final void ensureWarmedUp(final String adUnitId) {
        if (adUnitId == null || this.repository.adUnitStore.getAdUnit(adUnitId) != null) return;
        Map<String, AdUnit> cached = this.repository.loadCachedConfig();
        if (cached != null && cached.containsKey(adUnitId)) {
            handleConfigUpdate(cached.get(adUnitId));
        }
    }
}
