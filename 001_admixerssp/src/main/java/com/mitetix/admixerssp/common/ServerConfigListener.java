package com.mitetix.admixerssp.common;

/**
 * Notified when the server configuration is ready.
 */
public interface ServerConfigListener {
    /**
     * Carries no data and no failure signal; only the ready case is reported.
     */
    void onServerConfigReady();
}
