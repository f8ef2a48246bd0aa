/*
 * Supplies the player and ad UI icons by delegating each ResourceProvider call to the matching
 * ResourceBitmaps factory, with no state of its own.
 */
package com.mitetix.admixerssp.support;

import android.graphics.Bitmap;

import com.mitetix.admixerssp.common.core.ResourceProvider;

public final class DefaultResourceProvider implements ResourceProvider {
    public DefaultResourceProvider() {
    }

    @Override
    public final Bitmap getPlayImage() {
        return ResourceBitmaps.playImage();
    }

    @Override
    public final Bitmap getPauseImage() {
        return ResourceBitmaps.pauseImage();
    }

    @Override
    public final Bitmap getMuteImage() {
        return ResourceBitmaps.muteImage();
    }

    @Override
    public final Bitmap getUnMuteImage() {
        return ResourceBitmaps.unMuteImage();
    }

    @Override
    public final Bitmap getCloseImage() {
        return ResourceBitmaps.closeImage();
    }

    @Override
    public final Bitmap getSkipImage(int isAutoClose) {
        // The isAutoClose flag is passed on unchanged, and ResourceBitmaps decides which skip
        // image it selects.
        return ResourceBitmaps.skipImage(isAutoClose);
    }

    @Override
    public final Bitmap getMoreImage() {
        return ResourceBitmaps.moreImage();
    }

    @Override
    public final Bitmap getCloseButtonImage(int isVideo) {
        // Likewise, isVideo is passed through as is to ResourceBitmaps.closeButtonImage.
        return ResourceBitmaps.closeButtonImage(isVideo);
    }
}
