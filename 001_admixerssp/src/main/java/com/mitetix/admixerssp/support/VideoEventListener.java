/*
 * Callbacks for video player controls: play, pause, mute toggle, skip, close and click-through.
 */
package com.mitetix.admixerssp.support;

public interface VideoEventListener {
    void onPlayClicked();

    void onPauseClicked();

    void onMuteClicked(boolean isMute);

    void onSkipClicked();

    void onCloseClicked();

    void onClickThroughClicked();
}
