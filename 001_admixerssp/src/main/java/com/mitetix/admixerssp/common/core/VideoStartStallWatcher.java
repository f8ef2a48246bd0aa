package com.mitetix.admixerssp.common.core;

import android.os.SystemClock;

import com.mitetix.admixerssp.support.AdVideoView;
import com.mitetix.admixerssp.support.ProgressTracker;

/**
 * Polls every 500 ms. Reports 402 when playback has not begun by startDeadlineMs, and 405 when
 * the position moves less than 250 ms for stallTimeoutMs.
 */
public final class VideoStartStallWatcher implements Runnable {
    public final AdVideoView videoAd;

    public VideoStartStallWatcher(AdVideoView videoAd) {
        this.videoAd = videoAd;
    }

    @Override
    public final void run() {
        // Polling stops for good once the view or tracker is gone or playback has failed.
        if (this.videoAd.videoView == null || videoAd.playbackTracker == null || videoAd.failed) {
            return;
        }

        final long now = SystemClock.elapsedRealtime();
        final int position = this.videoAd.videoView.getCurrentPosition();
        final int runningState = 1, errorState = 2, stallState = 3;

        int action = runningState;
        ProgressTracker t = videoAd.playbackTracker;
        // States 4 and 1, or a paused tracker (pausedAtMs of 0 or more), need no check this tick.
        if (t.state == 4 || t.state == 1 || t.pausedAtMs >= 0) {
            action = runningState;
        } else if (t.state == 2) {
            if (now >= t.startDeadlineMs) {
                action = errorState;
                t.state = 4;
                t.playbackExpected = false;
            } else {
                action = runningState;
            }
        } else if (!t.playbackExpected) {
            // While playback is not expected, each tick only resets the baseline position and time.
            t.lastProgressAtMs = now;
            t.lastPositionMs = Math.max(0, position);
            action = runningState;
        } else {
            int clamped = Math.max(0, position);
            // Position stuck within 250ms of the last sample counts as a stall
            if (clamped >= t.lastPositionMs && clamped - t.lastPositionMs < 250) {
                if (now - t.lastProgressAtMs >= t.stallTimeoutMs) {
                    action = stallState;
                    // Setting state 4 ends all further checks after the error is reported.
                    t.state = 4;
                    t.playbackExpected = false;
                } else {
                    action = runningState;
                }
            } else {
                t.lastPositionMs = clamped;
                t.lastProgressAtMs = now;
                action = runningState;
            }
        }

        if (action == errorState) {
            videoAd.handlePlaybackError(402, "Video did not start within " + videoAd.getVideoStartTimeoutMs() + "ms");
            return;
        }
        if (action == stallState) {
            videoAd.handlePlaybackError(405, "Video position did not advance for " + videoAd.getVideoStallTimeoutMs() + "ms");
            return;
        }
        this.videoAd.handler.postDelayed(this, 500L);
    }
}
