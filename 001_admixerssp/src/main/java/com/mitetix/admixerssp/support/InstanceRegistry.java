/*
 * Writes one debug log line per adapter load latency; the single INSTANCE keeps no state, so
 * nothing is stored or totalled between calls.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;

/**
 * Records adapter load latencies. status: 1 = received, 2..5 = failure kinds.
 */
public enum InstanceRegistry {
    INSTANCE;

    /**
     * The status value is logged exactly as given and is never checked.
     */
    public void record(String adapterName, String adFormat, long latencyMs, int status) {
        AdMixerLog.d("InstanceRegistry", "[LATENCY] adapter=%s format=%s latency=%dms status=%d",
                adapterName, adFormat, latencyMs, status);
    }
}
