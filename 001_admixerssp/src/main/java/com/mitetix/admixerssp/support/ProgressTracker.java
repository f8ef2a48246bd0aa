package com.mitetix.admixerssp.support;

/**
 * Starts in state 1 with lastPosition -1. All other counters start at zero or false.
 */
public final class ProgressTracker {
    public final long durationMillis;
    public final long delayMillis;
    
    public int state;
    public long startedAt;
    public long pausedAt;
    public long lastPosition;
    public boolean completed;
    public int repeatCount;
    
    public ProgressTracker(long durationMs, long delayMs) {
        this.state = 1;
        this.lastPosition = -1;
        this.durationMillis = durationMs;
        this.delayMillis = delayMs;
    }
}
