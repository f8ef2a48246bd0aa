/*
 * Glide listener for a native ad's main image. Success makes the image visible and requests layout
 * on the image, the native view's mainAdView, the native view and its parent, so they are measured
 * again now that the drawable exists. Failure only logs the error and its root causes, leaving
 * visibility unchanged.
 */
package com.mitetix.admixerssp.common.core;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mitetix.admixerssp.common.AdMixerLog;

public final class MainImageListener implements RequestListener<Drawable> {
    public final AXAdNativeView nativeView;
    public final ImageView imageView;

    public MainImageListener(AXAdNativeView nativeView, ImageView imageView) {
        this.nativeView = nativeView;
        this.imageView = imageView;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        AdMixerLog.e("AXAdNativeView", "[NATIVE_MEDIA] Glide MainImage Load FAILED! error: " +
                (e != null ? e.getMessage() : "unknown"));
        if (e != null) {
            e.logRootCauses("AXAdNativeView");
        }
        // Returning false lets Glide apply its usual error handling to the target.
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        AdMixerLog.d("AXAdNativeView", "[NATIVE_MEDIA] Glide MainImage Load SUCCESSFUL!");
        imageView.setVisibility(View.VISIBLE);
        imageView.requestLayout();
        if (nativeView.mainAdView != null) {
            nativeView.mainAdView.requestLayout();
            nativeView.mainAdView.invalidate();
        }

        nativeView.requestLayout();
        nativeView.invalidate();
        ViewParent parent = nativeView.getParent();
        if (parent != null) {
            parent.requestLayout();
        }

        // Returning false lets Glide set the drawable on the target as usual.
        return false;
    }
}
