/*
 * Counts finished Glide loads across several images through a shared one-element array, so a group
 * of listeners can share one counter. Success and failure both count. Once the count reaches
 * total, onAllLoaded is posted to the main handler from whichever thread made the callback.
 */
package com.mitetix.admixerssp.common.core;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mitetix.admixerssp.common.command.BaseCommand;

public final class ImageCountListener implements RequestListener<Drawable> {
    /**
     * Shared, mutable count; each listener given the same array adds to the same total.
     */
    public final int[] counter;
    public final int total;
    public final Runnable onAllLoaded;

    public ImageCountListener(int[] counter, int total, Runnable onAllLoaded) {
        this.counter = counter;
        this.total = total;
        this.onAllLoaded = onAllLoaded;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Example with total 2: one failure takes the count to 1, and a later success takes it to
        // 2 and posts onAllLoaded.
        counter[0]++;
        if (counter[0] >= total) {
            BaseCommand.getMainHandler().post(onAllLoaded);
        }
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        counter[0]++;
        if (counter[0] >= total) {
            BaseCommand.getMainHandler().post(onAllLoaded);
        }
        return false;
    }
}
