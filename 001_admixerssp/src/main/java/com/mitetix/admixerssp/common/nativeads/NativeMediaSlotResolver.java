/*
 * Moves a media view into the slot a container marks. A NativeMainAdView with a parent is swapped
 * out for the media view at the same child index, and the media view takes over its id and layout
 * params. Any other ViewGroup container is emptied and filled by the media view.
 */
package com.mitetix.admixerssp.common.nativeads;

import android.view.View;
import android.view.ViewGroup;

public class NativeMediaSlotResolver {

    public static void resolveAndPlace(View container, View mediaView) {

        if(container == null || mediaView == null)
            return;

        // Detaching the media view first lets addView accept it, since a view may have only one
        // parent.
        if(mediaView.getParent() instanceof ViewGroup) {
            ((ViewGroup)mediaView.getParent()).removeView(mediaView);
        }

        if(container instanceof NativeMainAdView && container.getParent() instanceof ViewGroup) {
            mediaView.setId(container.getId());
            mediaView.setLayoutParams(container.getLayoutParams());

            ViewGroup parent = (ViewGroup) container.getParent();
            int index = parent.indexOfChild(container);
            parent.removeView(container);
            parent.addView(mediaView, index);
        } else if(container instanceof ViewGroup) {
            mediaView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup)container).removeAllViews();
            ((ViewGroup)container).addView(mediaView);
        }
    }
}
