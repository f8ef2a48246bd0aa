package com.mitetix.admixerssp.support;

/**
 * Starts in state 1 with pausedAtMs -1 (not paused). All other counters start at zero or false.
 */
public final class ProgressTracker {
    public final long startTimeoutMs;
    public final long stallTimeoutMs;
    
    public int state;
    public long startDeadlineMs;
    public long lastProgressAtMs;
    public long pausedAtMs;
    public boolean playbackExpected;
    public int lastPositionMs;
    
    public ProgressTracker(long startTimeoutMs, long stallTimeoutMs) {
        this.state = 1;
        this.pausedAtMs = -1;
        this.startTimeoutMs = startTimeoutMs;
        this.stallTimeoutMs = stallTimeoutMs;
    }
}
