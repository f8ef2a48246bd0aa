package com.mitetix.admixerssp.common.nativeads;

import android.view.Gravity;
import android.widget.RelativeLayout;

/**
 * Corner of the native ad layout where the AdChoices (privacy) icon is placed. DEFAULT is the
 * top-right corner, where the native view puts the privacy icon.
 */
public enum AdChoicesPosition {
    DEFAULT;

    /**
     * Gravity flags for a FrameLayout container.
     */
    public int toGravity() {
        return Gravity.TOP | Gravity.END;
    }

    /**
     * RelativeLayout rule for the vertical edge.
     */
    public int toVerticalRule() {
        return RelativeLayout.ALIGN_PARENT_TOP;
    }

    /**
     * RelativeLayout rule for the horizontal edge.
     */
    public int toHorizontalRule() {
        return RelativeLayout.ALIGN_PARENT_RIGHT;
    }
}
