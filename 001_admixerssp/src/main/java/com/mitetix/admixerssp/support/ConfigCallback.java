package com.mitetix.admixerssp.support;

/**
 * The per-unit rolling counter store, as the views reach it through the registry.
 */
public interface ConfigCallback {
    int getTotalRollingCount(String adUnitId);

    void saveTotalRollingCount(int rollingCount, String adUnitId);
}
