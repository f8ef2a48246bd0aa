package com.mitetix.admixerssp.support;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adapter registry: network name to adapter class name, and network name to the config keys its
 * adapter requires. ConcurrentHashMap allows access from several threads without external locking
 * and rejects null keys and values.
 */
public final class AdRegistry {
    public final ConcurrentHashMap<String, List<String>> requiredKeysCache = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> adapterClassNames = new ConcurrentHashMap<>();
}
