package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Config for one ad unit, copied field by field. networks refers to the source's list, so later
 * changes to that list show in both objects. width x height is the size in dp and
 * reloadIntervalSec the reload interval in seconds.
 */
public final class AdUnit extends HashMap {
    public final String adUnitId;
    public final String format;
    public final String callbackUrl;
    public final int width;
    public final int height;
    public final int fullscreen;
    public final int closeButtonDelayMs;
    public final long reloadIntervalSec;
    public final ArrayList<AdNetworkInfo> networks;
    
    public int serial;
    public int winningNetworkId = 0;
    /** The shuffled network order of each ad serial (network_req_type 6). */
    public final ConcurrentHashMap<Integer, List<AdNetworkInfo>> shuffledOrders = new ConcurrentHashMap<>();

    public AdUnit(com.mitetix.admixerssp.common.AdUnitConfig adUnit) {
        this.adUnitId = adUnit.adUnitId;
        this.format = adUnit.format;
        this.width = adUnit.width;
        this.height = adUnit.height;
        this.fullscreen = adUnit.fullscreen;
        this.reloadIntervalSec = adUnit.interval;
        this.networks = adUnit.networks;
        this.closeButtonDelayMs = adUnit.closeButtonDelayMs;
        this.callbackUrl = adUnit.callbackUrl;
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
