package com.mitetix.admixerssp.common.nativeads;

import android.view.Gravity;
import android.widget.RelativeLayout;

/**
 * Corner of the native ad layout where the AdChoices (privacy) icon is placed. DEFAULT is the
 * top-right corner, where the native view puts the privacy icon.
 */
public enum AdChoicesPosition {
    DEFAULT,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    /**
     * Gravity flags for a FrameLayout container.
     */
    public int toGravity() {
        return (isBottom() ? Gravity.BOTTOM : Gravity.TOP) | (isLeft() ? Gravity.START : Gravity.END);
    }

    /**
     * RelativeLayout rule for the vertical edge.
     */
    public int toVerticalRule() {
        return isBottom() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP;
    }

    /**
     * RelativeLayout rule for the horizontal edge.
     */
    public int toHorizontalRule() {
        return isLeft() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
    }

    private boolean isBottom() {
        return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
    }

    private boolean isLeft() {
        return this == TOP_LEFT || this == BOTTOM_LEFT;
    }
}
