package com.mitetix.admixerssp.support;

import java.util.concurrent.ConcurrentHashMap;

/**
 * ConcurrentHashMap allows access from several threads without external locking and rejects null
 * keys and values.
 */
public final class AdRegistry {
    public final ConcurrentHashMap pendingRequests = new ConcurrentHashMap<>();
    public final ConcurrentHashMap loadedAds = new ConcurrentHashMap<>();
}
