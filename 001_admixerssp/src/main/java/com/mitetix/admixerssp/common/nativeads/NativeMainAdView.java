/*
 * Hosts the main creative of a native ad, holding at most one child at a time, either an image
 * view or a video view, and sizes itself so that child keeps its aspect ratio. Each createView
 * overload clears the previous child, records the child type and a base width and height, and adds
 * a child that fills the view. Once the drawable's intrinsic size or the video's size is positive,
 * onMeasure replaces the base size with it and fits that ratio into the space the parent allows.
 * In the layout editor the view shows only a grey placeholder label, and detaching from the window
 * destroys the video child.
 */
package com.mitetix.admixerssp.common.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetix.admixerssp.common.core.AXAdNativeView;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;

/**
 * Main asset view (image or video) of a native ad.
 */

public class NativeMainAdView extends RelativeLayout {
    /**
     * Identifier of ImageView.
     */
    private static final int NATIVE_IMAGE_VIEW = 1;

    /**
     * Identifier of VideoView.
     */
    private static final int NATIVE_VIDEO_VIEW = 2;

    /**
     * Identifier of MainAdView Type.
     */
    private int mainAdViewType = 0;

    /**
     * MainAdView Base Width.
     */
    private int spaceWidth = 0;

    /**
     * MainAdView Base Height.
     */
    private int spaceHeight = 0;

    /**
     * {@link ImageView} which is used when creating MediaView.
     */
    private ImageView imageView;

    /**
     * {@link NativeAdVideoView} which is used when creating MediaView.
     */
    private NativeAdVideoView videoView;

    /**
     * Constructor.
     */
    public NativeMainAdView(Context context) {
        super(context);
        setAttribute(null);
    }

    /**
     * Constructor.
     */
    public NativeMainAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttribute(attrs);
    }

    /**
     * Constructor.
     */
    public NativeMainAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttribute(attrs);
    }

    /**
     * Constructor.
     */
    public NativeMainAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setAttribute(attrs);
    }

    /**
     * Attribute Setting.
     */
    private void setAttribute(AttributeSet attrs) {
        // The transparent background is set first, so the grey placeholder colour below overrides
        // it only in edit mode.
        setBackgroundColor(Color.TRANSPARENT);
        if (isInEditMode()) {
            setBackgroundColor(Color.parseColor("#e9e9e9"));
            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.parseColor("#b5b5b5"));
            textView.setTextSize(20);
            textView.setText("AdMixer NativeMainView");
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(textView);
        }
    }

    /**
     * Initializing MainAdView Contents.
     */
    private void resetMainAssetView() {
        // Clearing both references keeps only one child type reachable. spaceWidth and spaceHeight
        // are left as they are, because each createView overwrites them.
        removeAllViews();
        imageView = null;
        videoView = null;
        mainAdViewType = 0;
    }

    /**
     * Return ImageView.
     * @return ImageView.
     */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Create {@link ImageView}.
     *
     * @param adWidth         {@link ImageView} Base Width.
     * @param adHeight        {@link ImageView} Base Height.
     * @param adImage         Ad image (not used here).
     */
    public void createView(int adWidth, int adHeight, Object adImage) {
        // Resetting first makes a repeated call replace the current child rather than stack a
        // second one.
        resetMainAssetView();
        mainAdViewType = NATIVE_IMAGE_VIEW;
        // No image is set here. Until imageView gets a drawable with a positive intrinsic size,
        // onMeasure falls back to these values.
        spaceWidth = adWidth;
        spaceHeight = adHeight;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView = new ImageView(getContext());
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
    }

    /**
     * Create {@link NativeAdVideoView}.
     *
     * @param adWidth         {@link NativeAdVideoView} Base Width.
     * @param adHeight        {@link NativeAdVideoView} Base Height.
     * @param vastData        VASTData.
     * @param listener        Video event listener.
     */
    public void createView(int adWidth, int adHeight, Object vastData, Object listener) {
        resetMainAssetView();
        mainAdViewType = NATIVE_VIDEO_VIEW;
        // A zero or negative size falls back to a 16:9 ratio, so onMeasure has a ratio before the
        // video reports its own size.
        if (adWidth > 0 && adHeight > 0) {
            spaceWidth = adWidth;
            spaceHeight = adHeight;
        } else {
            spaceWidth = 16;
            spaceHeight = 9;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        videoView = new NativeAdVideoView(getContext());
        // A non-null vastData that is not a VideoAdAsset makes this cast throw ClassCastException.
        videoView.setVastData((VideoAdAsset) vastData);
        // Ad info is copied only from an AXAdNativeView listener; any other listener is still
        // registered below without it.
        if (listener instanceof AXAdNativeView) {
            videoView.setAdInfo(((AXAdNativeView) listener).getAdInfo());
        }
        videoView.setListener(listener);
        videoView.setLayoutParams(layoutParams);
        addView(videoView);
    }

    /**
     * Measures the view to the content's aspect ratio inside the parent's limits, then forces that
     * size on the RelativeLayout. The ratio comes from the content's real size when that is known,
     * and otherwise from spaceWidth and spaceHeight.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int mainAdViewWidth = 0;
        int mainAdViewHeight = 0;

        // The content's real size overwrites the base size only when both sides are positive, so a
        // missing drawable keeps the previous ratio.
        if (mainAdViewType == NATIVE_IMAGE_VIEW && imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if(drawable != null) {
                mainAdViewWidth = drawable.getIntrinsicWidth();
                mainAdViewHeight = drawable.getIntrinsicHeight();
            }
            if (mainAdViewWidth > 0 && mainAdViewHeight > 0) {
                spaceWidth = mainAdViewWidth;
                spaceHeight = mainAdViewHeight;
            }
        } else if(mainAdViewType == NATIVE_VIDEO_VIEW && videoView != null) {
            mainAdViewWidth = videoView.getVideoWidth();
            mainAdViewHeight = videoView.getVideoHeight();
            if (mainAdViewWidth > 0 && mainAdViewHeight > 0) {
                spaceWidth = mainAdViewWidth;
                spaceHeight = mainAdViewHeight;
            }
        }

        // getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the suggested minimum
        // for UNSPECIFIED, so a side can be 0 here.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        boolean hasSpecificWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean hasSpecificHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

        // When both sides are fixed, the parent's size is used as it is; without a usable ratio
        // the same fallback applies.
        if((hasSpecificWidth && hasSpecificHeight) || spaceWidth <= 0 || spaceHeight <= 0) {
            mainAdViewWidth = width;
            mainAdViewHeight = height;
        } else {
            double widthRatio = (double)width / (double)spaceWidth;
            double heightRatio = (double)height / (double)spaceHeight;
            // When both limits are 0, the code skips to the else-if below, where the content size
            // read above is kept if both its sides are positive. For example, a 300x200 drawable
            // then measures 300x200.
            if(width != 0 || height != 0){
                if(height == 0){
                    mainAdViewWidth = width;
                    mainAdViewHeight = (int)(spaceHeight * widthRatio);
                } else if(width == 0){
                    mainAdViewWidth = (int)(spaceWidth * heightRatio);
                    mainAdViewHeight = height;
                } else {
                    // The code first fits to the full width. With width 1000, height 400 and a
                    // 16:9 ratio, widthRatio is 62.5 and the height becomes 562, which exceeds
                    // 400. heightRatio is 44.44, so the width becomes 711, which fits, and the
                    // result is 711x400.
                    mainAdViewHeight = (int)(spaceHeight * widthRatio);
                    if(mainAdViewHeight > height) {
                        mainAdViewWidth = (int)(spaceWidth * heightRatio);
                        if(mainAdViewWidth > width) {
                            // When neither fit stays within both limits, both sides are scaled by
                            // the product of the two ratios.
                            mainAdViewWidth = (int)(widthRatio * heightRatio * spaceWidth);
                            mainAdViewHeight = (int)(widthRatio * heightRatio * spaceHeight);
                        } else {
                            mainAdViewHeight = height;
                        }
                    } else {
                        mainAdViewWidth = width;
                    }
                }
            } else if (mainAdViewWidth <= 0 || mainAdViewHeight <= 0) {
                mainAdViewWidth = width;
                mainAdViewHeight = height;
            }
        }

        // The computed size is passed down as EXACTLY, so the MATCH_PARENT child is laid out to
        // exactly this box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(mainAdViewWidth, MeasureSpec.EXACTLY)
                , MeasureSpec.makeMeasureSpec(mainAdViewHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Set ScaleType to {@link ImageView}.
     * @param type ScaleType
     */
    public void setScaleType(ImageView.ScaleType type) {
        // This does nothing when there is no image child, for example after the video overload of
        // createView.
        if(imageView != null) {
            imageView.setScaleType(type);
        }
    }

    /**
     * Set enabled aspect ratio to {@link ImageView}.
     * @param adjustViewBounds Whether to adjust the bounds of this view to preserve the original aspect ratio of the drawable.
     */
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if(imageView != null) {
            imageView.setAdjustViewBounds(adjustViewBounds);
        }
    }

    /**
     * Reattaching makes the current child visible again and requests a fresh layout, so onMeasure
     * runs with any size that is now known.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(mainAdViewType == NATIVE_IMAGE_VIEW && imageView != null) {
            imageView.setVisibility(VISIBLE);
            imageView.requestLayout();
        } else if(mainAdViewType == NATIVE_VIDEO_VIEW && videoView != null) {
            videoView.setVisibility(VISIBLE);
            videoView.requestLayout();
        }

        requestLayout();
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only the video child is released. mainAdViewType stays NATIVE_VIDEO_VIEW, so onMeasure
        // and onAttachedToWindow skip the now-null child, and a video needs a new createView call
        // to come back.
        if (videoView != null) {
            videoView.destroy();
            videoView = null;
        }
    }
}
