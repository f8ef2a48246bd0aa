package com.mitetix.admixerssp.ads;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Oval drawable filled with translucent black (50% alpha).
 */
public final class OvalScrimDrawable extends GradientDrawable {
    public OvalScrimDrawable() {
        setShape(GradientDrawable.OVAL);
        // Alpha 0x80 is 128 of 255, about 50%, over black.
        setColor(Color.parseColor("#80000000"));
    }
}
