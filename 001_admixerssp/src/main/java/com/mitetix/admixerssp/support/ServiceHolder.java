package com.mitetix.admixerssp.support;

/**
 * Holds the process-wide adapter registry that mediation reads when it creates adapters and checks
 * their required keys.
 */
public final class ServiceHolder {
    public static final AdRegistry adapterRegistry = new AdRegistry();

    private ServiceHolder() {
    }
}
