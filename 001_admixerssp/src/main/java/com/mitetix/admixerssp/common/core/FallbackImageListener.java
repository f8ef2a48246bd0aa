/*
 * Glide listener for a native ad's fallback image: a failed load tells the native view it failed
 * to receive an ad with code 1, and a successful load does nothing extra. Both return false so
 * Glide still updates the target itself.
 */
package com.mitetix.admixerssp.common.core;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public final class FallbackImageListener implements RequestListener<Drawable> {
    public final AXAdNativeView nativeView;

    public FallbackImageListener(AXAdNativeView nativeView) {
        this.nativeView = nativeView;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        this.nativeView.responseEvent("onFailedToReceiveAd", 1, "native fallback image load failed");
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }
}
