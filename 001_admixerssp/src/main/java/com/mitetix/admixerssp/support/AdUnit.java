package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Config for one ad unit, copied field by field. networks refers to the source's list, so later
 * changes to that list show in both objects.
 */
public final class AdUnit extends HashMap {
    public final String adUnitId;
    public final String format;
    public final String mediaKey;
    public final int refreshInterval;
    public final int loadTimeout;
    public final int maxAttempts;
    public final int priority;
    public final long expiryTime;
    public final ArrayList<AdNetworkInfo> networks;
    
    public int serial;
    public int rollingCount = 0;
    public final ConcurrentHashMap pendingRequests = new ConcurrentHashMap<>();

    public AdUnit(com.mitetix.admixerssp.common.AdUnit adUnit) {
        this.adUnitId = adUnit.adUnitId;
        this.format = adUnit.format;
        this.refreshInterval = adUnit.refreshInterval;
        this.loadTimeout = adUnit.loadTimeout;
        this.maxAttempts = adUnit.maxAttempts;
        this.expiryTime = adUnit.expiryTime;
        this.networks = adUnit.networks;
        this.serial = adUnit.serial;
        this.priority = adUnit.priority;
        this.mediaKey = adUnit.mediaKey;
    }

    public final String getAdUnitId() {
        // A null id becomes "", so it can still serve as a map key or prefs key suffix.
        if (adUnitId == null) return "";
        return adUnitId;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "AdUnit{id='%s', format='%s', serial=%d}", adUnitId, format, serial);
    }
}
