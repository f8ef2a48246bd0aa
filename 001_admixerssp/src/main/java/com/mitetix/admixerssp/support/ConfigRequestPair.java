package com.mitetix.admixerssp.support;

/**
 * What a mediation run needs from the registry: the config repository (units and rolling
 * counters) and the network selector.
 */
public final class ConfigRequestPair {
    public final ConfigRepositoryImpl repository;
    public final AdSelector selector;

    public ConfigRequestPair(ConfigRepositoryImpl repository, AdSelector selector) {
        this.repository = repository;
        this.selector = selector;
    }
}
