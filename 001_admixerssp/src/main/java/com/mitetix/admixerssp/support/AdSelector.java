/*
 * Picks one ad network for an ad unit by a weighted random draw over each network's rolling
 * portion. pickWeightedRandom filters the unit's networks, skipping disabled ones, ones already
 * attempted, ones with invalid config, and the one whose ad serial matches the unit's serial. It
 * then draws among the networks left. isConfigValid backs that filter: it asks the adapter
 * registry which keys a network's adapter needs, caches that list per network name, and checks the
 * list against the network's parsed keys.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.mediation.AdAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Single ad network selector using weighted-random selection over rolling portions.
 */
public final class AdSelector implements AdSelectionStrategy {
    /** Id of the network chosen by the last selection. */
    public int selectedNetworkId = 0;

    /**
     * Returns null when the unit has no networks or nothing passes the filters. attemptedNetworks
     * must not be null, because contains is called on it for every network.
     */
    public static AdNetworkInfo pickWeightedRandom(AdUnit adUnit, ArrayList<Integer> attemptedNetworks) {
        ArrayList<AdNetworkInfo> networks = adUnit.networks;
        if (networks == null || networks.isEmpty()) {
            return null;
        }

        ArrayList<AdNetworkInfo> candidates = new ArrayList<>();
        double totalPortion = 0.0;

        for (AdNetworkInfo adNetworkInfo : networks) {
            // Attempted networks are matched by id, so a network already tried in this round is
            // never drawn again.
            if (adNetworkInfo.isDisabled() || attemptedNetworks.contains(adNetworkInfo.getId())) {
                continue;
            }
            if (!isConfigValid(adNetworkInfo)) {
                continue;
            }
            if (adNetworkInfo.getAdSerial() == adUnit.serial) {
                continue;
            }
            // Networks with a rolling portion of zero or below get no share and are left out of
            // the draw.
            double p = adNetworkInfo.getRollingPortion();
            if (p > 0) {
                candidates.add(adNetworkInfo);
                totalPortion += p;
            }
        }

        if (candidates.isEmpty() || totalPortion <= 0.0) {
            AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WEIGHTED-RANDOM] No eligible candidate (totalPortion=" + totalPortion + ").");
            return null;
        }

        // Portions 2, 3 and 5 give a total of 10. With rand 4.2 the running sum passes 2 and then
        // reaches 5, which exceeds 4.2, so the second network wins. Each candidate's chance is its
        // portion divided by the total.
        double rand = Math.random() * totalPortion;
        double cumulative = 0.0;
        for (AdNetworkInfo candidate : candidates) {
            cumulative += candidate.getRollingPortion();
            if (cumulative > rand) {
                AdMixerLog.d("AdSelector", String.format("[STEP-TRACE: Strategy] [WEIGHTED-RANDOM] rand=%.4f, cumulative=%.4f → %s selected.", rand, cumulative, candidate.getName()));
                return candidate;
            }
        }

        // Fallback edge-case (floating point precision)
        AdNetworkInfo fallback = candidates.get(candidates.size() - 1);
        AdMixerLog.d("AdSelector", "[STEP-TRACE: Strategy] [WEIGHTED-RANDOM] FP edge-case fallback → " + fallback.getName());
        return fallback;
    }

    /**
     * A network passes when its adapter needs no keys or when every required key is present. An
     * unknown adapter name or a failed reflective instantiation yields an empty list, so the
     * network passes. Nothing is cached in those cases, so the lookup repeats on every call.
     */
    public static boolean isConfigValid(AdNetworkInfo network) {
        com.mitetix.admixerssp.support.AdRegistry registry = com.mitetix.admixerssp.support.ServiceHolder.adapterRegistry;
        String name = network.getName();
        List<String> requiredKeys;
        if (registry.requiredKeysCache.containsKey(name)) {
            requiredKeys = registry.requiredKeysCache.get(name);
        } else {
            requiredKeys = new ArrayList<>();
            // Instantiate the adapter once to read its required keys, then cache them
            String adapterClassName = registry.adapterClassNames.get(name);
            if (adapterClassName != null) {
                try {
                    List<String> keys = ((AdAdapter) Class.forName(adapterClassName).newInstance()).getRequiredKeys();
                    registry.requiredKeysCache.put(name, keys);
                    requiredKeys = keys;
                } catch (Exception e) {
                    AdMixerLog.w("AdapterRegistry", "Failed to get required keys for adapter %s: %s", name, e.getMessage());
                }
            }
        }
        if (requiredKeys.isEmpty()) return true;
        final Map<String, String> keyMap = network.getParsedKeys();
        for (String key : requiredKeys) {
            // Only presence is checked here. The mapper stores a parsed key only when its value is
            // non-empty, so a key sent with an empty value also fails this check.
            if (!keyMap.containsKey(key)) return false;
        }
        return true;
    }
}
