/*
 * Runs on the video view's main handler about once a second, reporting quartile progress and the
 * elapsed second to the controls until playback has clearly ended.
 */
package com.mitetix.admixerssp.common.core;

import com.mitetix.admixerssp.support.AdVideoView;

public final class VideoProgressUpdater implements Runnable {
    public final AdVideoView videoAd;

    public VideoProgressUpdater(AdVideoView videoAd) {
        this.videoAd = videoAd;
    }

    @Override
    public final void run() {
        if (this.videoAd.videoView == null) {
            return;
        }

        int position = videoAd.videoView.getCurrentPosition();
        int currentSec = position / 1000;
        // Keeps polling while seconds remain, while playing, or before completion while the
        // position is under 500 ms. At 20000 ms of a 20 s video, stopped and completed, all three
        // are false, so polling ends.
        boolean shouldContinue = videoAd.durationSec - currentSec > 0
                || videoAd.videoView.isPlaying()
                || (!videoAd.completed && position < 500);
        if (videoAd.videoView.isPlaying()) {
            // Quartile tracking events
            if (videoAd.firstQuartileSec > 0 && currentSec >= videoAd.firstQuartileSec) {
                videoAd.transitionTo(5);
            }

            if (videoAd.midpointSec > 0 && currentSec >= videoAd.midpointSec) {
                videoAd.transitionTo(6);
            }

            if (videoAd.thirdQuartileSec > 0 && currentSec >= videoAd.thirdQuartileSec) {
                videoAd.transitionTo(7);
            }

            videoAd.checkViewableImpression();
        }

        if (videoAd.controlLayout != null) {
            videoAd.controlLayout.onPlaybackProgress(currentSec);
        }

        if (shouldContinue) {
            videoAd.mainHandler.postDelayed(this, 1000L);
        }
    }
}
