/*
 * Finds which network adapters are on the classpath and records a version string for each.
 * discoverAdapters walks the network types, probes each adapter class, and reads the version from
 * the adapter's BuildConfig. Results are stored by adapter name, with a fixed fallback when no
 * version is found. Both methods lock on the manager instance.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AdNetworkType;

import java.util.LinkedHashMap;

public final class AdapterVersionManager {
    private static final String TAG = "AdapterVersionManager";

    /**
     * Insertion order follows the AdNetworkType enum order. Entries from earlier runs stay until
     * clearVersions is called, because a rerun only overwrites keys.
     */
    public final LinkedHashMap<String, String> versions = new LinkedHashMap<>();

    public synchronized void discoverAdapters() {
        for (AdNetworkType type : AdNetworkType.values()) {
            // These three types are not separate adapters, so they never get a version entry.
            if (type == AdNetworkType.ADMIXER || type == AdNetworkType.HOUSE || type == AdNetworkType.UNKNOWN) {
                continue;
            }
            String className = type.getClassName();
            if (className == null || className.isEmpty()) continue;

            try {
                // Check if adapter class is on classpath
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Adapter not installed — skip
                continue;
            }

            // Read ADAPTER_VERSION from adapter's BuildConfig via reflection
            String version = null;
            int lastDot = className.lastIndexOf('.');
            // A class name with no package (no dot, or a leading dot) skips the BuildConfig lookup
            // and ends up with the fallback version.
            if (lastDot > 0) {
                String pkg = className.substring(0, lastDot);
                // Example: "a.b.SomeAdapter" gives the package "a.b" and the class
                // "a.b.BuildConfig".
                String buildConfigClass = pkg + ".BuildConfig";
                try {
                    Class<?> bc = Class.forName(buildConfigClass);
                    // Passing null to get reads a static field; a value that is not a String
                    // leaves version null.
                    Object value = bc.getField("ADAPTER_VERSION").get(null);
                    if (value instanceof String) {
                        version = (String) value;
                    }
                } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
                    // BuildConfig or field not found — use fallback
                }
            }

            if (version == null || version.isEmpty()) {
                // Used both when the field is missing and when it holds an empty string.
                version = "2.2.0";
            }

            versions.put(type.getAdapterName(), version);
        }

        AdMixerLog.d(TAG, "[DISCOVERY] Installed adapters: " + versions.keySet());
    }

    public synchronized void clearVersions() {
        versions.clear();
    }

}
