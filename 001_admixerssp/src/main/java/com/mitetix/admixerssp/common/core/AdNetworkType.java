package com.mitetix.admixerssp.common.core;

import androidx.annotation.NonNull;

/**
 * Registry of supported ad networks, each with a numeric UID, an adapter
 * name and the fully qualified adapter class name.
 */
public enum AdNetworkType {
    /**
     * Lookups scan values() linearly, so declaration order doesn't matter. UIDs and adapter names
     * must stay unique or the first match wins.
     */
    ADMIXER(1, "AdMixer", "com.mitetix.admixerssp.mediation.AdMixerAdapter"),
    ADMANAGER(2, "GoogleAdManager", "com.mitetix.admanager.AdmanagerAdapter"),
    GMA_NEXTGEN(12, "GMANextGen", "com.mitetix.gmanextgen.GMANextGenAdapter"),
    ADFIT(4, "AdFit", "com.mitetix.adfit.AdfitAdapter"),
    MOBWITH(5, "MobWith", "com.mitetix.mobwith.MobwithAdapter"),
    APPLOVIN(6, "AppLovin", "com.mitetix.applovin.ApplovinAdapter"),
    PANGLE(7, "Pangle", "com.mitetix.pangle.PangleAdapter"),
    UNITY(8, "UnityAds", "com.mitetix.unity.UnityAdapter"),
    NAVER_ADMANAGER(11, "NaverAdManager", "com.mitetix.naveradmanager.NaverAdManagerAdapter"),
    TEADS(10, "Teads", "com.mitetix.teads.TeadsAdapter"),
    /** House ad. */
    HOUSE(99, "HouseAd", "com.mitetix.admixerssp.mediation.HouseAdAdapter"),
    /** Sentinel returned when an unknown UID or adapter name is supplied. */
    UNKNOWN(0, "", "");

    private final int uid;
    private final String adapterName;
    private final String className;

    AdNetworkType(int uid, String adapterName, String className) {
        this.uid = uid;
        this.adapterName = adapterName;
        this.className = className;
    }

    /**
     * Looks up a network by its numeric UID.
     *
     * @param uid numeric UID
     * @return the matching network, or {@link #UNKNOWN} if no entry matches
     */
    @NonNull
    public static AdNetworkType fromUid(int uid) {
        for (AdNetworkType type : values()) {
            if (type.uid == uid) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Looks up a network by its adapter name
     * (e.g. {@code "AdMixer"}, {@code "GoogleAdManager"}).
     *
     * @param adapter adapter name; may be {@code null}
     * @return the matching network, or {@link #UNKNOWN}
     */
    @NonNull
    public static AdNetworkType fromAdapterName(String adapter) {
        if (adapter == null) {
            return UNKNOWN;
        }
        for (AdNetworkType type : values()) {
            // The match is exact and case-sensitive.
            if (type.adapterName.equals(adapter)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Returns the numeric UID.
     *
     * @return UID, or {@code 0} for {@link #UNKNOWN}
     */
    public int getUid() {
        return uid;
    }

    /**
     * Returns the adapter name.
     *
     * @return adapter name; empty string for {@link #UNKNOWN}
     */
    @NonNull
    public String getAdapterName() {
        return adapterName;
    }

    /**
     * Returns the fully qualified adapter class name.
     *
     * @return class FQN; empty string for {@link #UNKNOWN}
     */
    @NonNull
    public String getClassName() {
        return className;
    }
}
