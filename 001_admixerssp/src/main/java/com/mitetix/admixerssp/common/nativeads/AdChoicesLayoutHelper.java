package com.mitetix.admixerssp.common.nativeads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.AdMixerLog;

/**
 * Placement helper for the AdChoices icon and vendor AdChoices views.
 *
 * <p><b>Layout strategy by container type:</b>
 * <ul>
 *   <li>{@link FrameLayout} → {@link FrameLayout.LayoutParams} with gravity flag.</li>
 *   <li>{@link RelativeLayout} → {@link RelativeLayout.LayoutParams} with
 *       vertical and horizontal rules.</li>
 *   <li>Other container → logged WARN, {@code addView} fallback with no positioning.</li>
 * </ul>
 *
 * <p>Both placement paths detach the view from its current parent, then apply
 * the visual setup (elevation, bringToFront).
 */
public final class AdChoicesLayoutHelper {

    private static final String TAG = "AdChoicesLayout";

    /** Elevation in dp so the AdChoices view draws above the surrounding content. */
    private static final float OVERLAY_ELEVATION_DP = 8f;

    private AdChoicesLayoutHelper() {}

    /**
     * Resolves effective AdChoices position. Falls back to {@link AdChoicesPosition#DEFAULT}
     * when the binder is null or its position is null.
     */
    @NonNull
    public static AdChoicesPosition resolvePosition(@Nullable NativeAdViewBinder binder) {
        return (binder != null && binder.getAdChoicesPosition() != null) ? binder.getAdChoicesPosition() : AdChoicesPosition.DEFAULT;
    }

    /**
     * Returns true if the container can reliably overlay external child views.
     * Only {@link FrameLayout} and {@link RelativeLayout} are supported.
     */
    public static boolean canOverlay(@Nullable View container) {
        // A null container is not an instance of either type, so null returns false.
        return container instanceof FrameLayout || container instanceof RelativeLayout;
    }

    /**
     * Attaches an AdChoicesView to a container at the requested position.
     *
     * <p>Performs:
     * <ul>
     *   <li>Detaches icon from its current parent (if any)</li>
     *   <li>Applies container-appropriate LayoutParams with the requested gravity</li>
     *   <li>Adds to container</li>
     *   <li>Sets elevation so it renders above content/media</li>
     *   <li>bringToFront() for z-order</li>
     * </ul>
     *
     * @param container target parent (must not be null).
     * @param icon AdChoicesView to place (must not be null).
     * @param position desired corner.
     */
    public static void attachOverlay(@NonNull ViewGroup container,
                                      @NonNull View icon,
                                      @NonNull AdChoicesPosition position) {
        // Detach first because addView throws IllegalStateException for a child that already has a
        // parent.
        if (icon.getParent() instanceof ViewGroup) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        // Params are set before addView so the single-argument addView keeps them instead of
        // generating defaults. For other container types nothing is set, so the child keeps
        // whatever params it already had.
        applyOverlayParams(container, icon, position);
        container.addView(icon);
        // Converts 8dp to pixels, e.g. density 3.0 gives 24px.
        icon.setElevation(container.getResources().getDisplayMetrics().density * OVERLAY_ELEVATION_DP);
        // Must follow addView, since bringToFront reorders the view within its current parent.
        icon.bringToFront();
    }

    /**
     * Replaces the container's children with a vendor AdChoicesView under WRAP_CONTENT layout.
     *
     * @param container target parent (must not be null).
     * @param vendorView vendor-supplied AdChoicesView instance.
     */
    public static void placeVendorView(@NonNull ViewGroup container, @NonNull View vendorView) {
        if (vendorView.getParent() instanceof ViewGroup) {
            ((ViewGroup) vendorView.getParent()).removeView(vendorView);
        }
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Every earlier child of the container is dropped; vendorView itself was already detached
        // above, so it is not lost here.
        container.removeAllViews();
        container.addView(vendorView, lp);
        // Same elevation as the attachOverlay path, applied to the container itself.
        container.setElevation(container.getResources().getDisplayMetrics().density * OVERLAY_ELEVATION_DP);
        // Raises the container among its own siblings, not vendorView inside the container. The
        // ordering is unchanged when the container has no parent.
        container.bringToFront();
    }

    // --- internal ---

    private static void applyOverlayParams(@NonNull ViewGroup container,
                                            @NonNull View child,
                                            @NonNull AdChoicesPosition position) {
        if (container instanceof FrameLayout) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            flp.gravity = position.toGravity();
            child.setLayoutParams(flp);
        } else if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // Two independent rules, one vertical and one horizontal, together pick the corner.
            rlp.addRule(position.toVerticalRule());
            rlp.addRule(position.toHorizontalRule());
            child.setLayoutParams(rlp);
        } else {
            // Safe degradation for unknown containers.
            // Icon will be visible but at default position — do NOT crash.
            AdMixerLog.w(TAG, "[ADCHOICES] container %s cannot overlay — %s not guaranteed",
                    container.getClass().getSimpleName(), position);
            // No positioning attempted; the child's layout params are left untouched.
        }
    }
}
