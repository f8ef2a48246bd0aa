package com.mitetix.admixerssp.common.core;

import android.graphics.Bitmap;

/**
 * Provides icon/image resources for the video surface chrome (play, pause, mute, close, etc.).
 */
public interface ResourceProvider {
    /** Play button glyph. */
    Bitmap getPlayImage();

    /** Pause button glyph. */
    Bitmap getPauseImage();

    /** Glyph representing the muted state. */
    Bitmap getMuteImage();

    /** Glyph representing the unmuted state. */
    Bitmap getUnMuteImage();

    /** Standard close glyph. */
    Bitmap getCloseImage();

    /** Skip-ad button glyph. */
    Bitmap getSkipImage(int videoWidth);

    /** "More info" link glyph. */
    Bitmap getMoreImage();

    /** Close-button glyph. */
    Bitmap getCloseButtonImage(int videoWidth);
}
