package com.mitetix.admixerssp.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * 화면 정보를 조회하거나 픽셀과 DP, 밝기 변환, Viewport 포함 여부를 계산하는 유틸 클래스입니다.
 *
 */
public class DisplayUtil {

    /**
     * dp 단위 값을 현재 화면 밀도에 맞는 픽셀 값으로 변환합니다.
     *
     * <p>레이아웃 파라미터나 뷰 크기를 코드에서 직접 지정할 때 사용할 수 있습니다.</p>
     *
     * @param context 밀도 정보를 읽기 위한 컨텍스트입니다.
     * @param dpValue 변환할 dp 값입니다.
     * @return 변환된 픽셀 값입니다.
     */
    public static int PixelFromDP(@NonNull Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, so 10 dp at density 2.625 gives 26.25, which becomes 26 px.
        return Math.round(dpValue * density);
    }

    /**
     * 현재 화면 밀도 기준으로 픽셀 값을 dp 단위로 변환합니다.
     *
     * @param context 밀도 정보를 읽기 위한 컨텍스트입니다.
     * @param pixelValue 변환할 픽셀 값입니다.
     * @return 변환된 dp 값입니다.
     */
    public static float DPFromPixel(@NonNull Context context, int pixelValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // A zero density would divide to Infinity or NaN, so in that case the pixel value is
        // returned unchanged as dp.
        if (density > 0f) {
            return pixelValue / density;
        }

        return pixelValue;
    }

    /** The name the core views use for {@link #PixelFromDP(Context, float)}. */
    public static int dpToPx(@NonNull Context context, float dpValue) {
        return PixelFromDP(context, dpValue);
    }

    /** The name the core views use for {@link #DPFromPixel(Context, int)}. */
    public static float pxToDp(@NonNull Context context, int pixelValue) {
        return DPFromPixel(context, pixelValue);
    }

    /**
     * 기기 화면의 가로 픽셀값을 반환합니다.
     *
     * @param context 화면 크기를 조회할 컨텍스트입니다.
     * @param smallCheck true면 가로와 세로를 비교해 더 작은 값을 반환합니다.
     * @return 조회한 화면 폭 픽셀 값입니다.
     */
    @SuppressWarnings("deprecation")
    public static int getDisplayWidth(@NonNull Context context, boolean smallCheck) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns 0 when the window service is unavailable, so callers must treat 0 as "size
        // unknown".
        if (windowManager == null) return 0;

        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        
        int width = point.x;
        // With smallCheck this is the shorter side, whatever the orientation: 2400x1080 and
        // 1080x2400 both give 1080.
        if (smallCheck && width > point.y) {
            width = point.y;
        }
        return width;
    }

    public static int getDisplayWidth(@NonNull Context context) {
        return getDisplayWidth(context, false);
    }

    /**
     * 기기 화면의 세로 픽셀값을 반환합니다.
     *
     * @param context 화면 크기를 조회할 컨텍스트입니다.
     * @param smallCheck true면 세로와 가로를 비교해 더 큰 값을 반환합니다.
     * @return 조회한 화면 높이 픽셀 값입니다.
     */
    @SuppressWarnings("deprecation")
    public static int getDisplayHeight(@NonNull Context context, boolean smallCheck) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return 0;

        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        
        int height = point.y;
        // With smallCheck this is the longer side, whatever the orientation: landscape 2400x1080
        // gives 2400.
        if (smallCheck && height < point.x) {
            height = point.x;
        }
        return height;
    }

    public static int getDisplayHeight(@NonNull Context context) {
        return getDisplayHeight(context, false);
    }

    /**
     * 원본 색상의 밝기를 조정합니다 (HSV 기반).
     *
     * @param colorInt 원본 ARGB 색상 정수값
     * @param factor 밝기 배수 조절값 (1.0 은 원본, 1.0 초과 시 밝아짐, 1.0 미만 시 어두워짐)
     * @return 밝기가 조정된 색상 정수값
     */
    public static int setColorBrightness(int colorInt, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(colorInt, hsv);
        hsv[2] *= factor; // Value component
        // Only the upper bound needs clamping. For example, V 0.8 scaled by 1.5 gives 1.2, which
        // is capped to 1.0. HSVToColor without an alpha argument always returns an opaque color.
        if (hsv[2] > 1.0f) {
            hsv[2] = 1.0f;
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * 주어진 색상의 밝기값을 반환합니다.
     * 가중 평균치(Perceived Luminance)를 사용하여 인간의 눈이 인식하는 밝기를 계산합니다.
     *
     * @param colorInt 대상 색상 정수값
     * @return 0.0 (어두움) ~ 1.0 (밝음) 사이의 밝기값
     */
    public static float getColorBrightness(int colorInt) {
        // The weights 0.3, 0.59 and 0.11 sum to 1, so white gives 1.0 and pure green gives 0.59.
        // Alpha is ignored.
        int red = Color.red(colorInt);
        int green = Color.green(colorInt);
        int blue = Color.blue(colorInt);

        // 가중 평균치 사용
        return (float) ((blue / 255.0) * 0.11 +
               ((green / 255.0) * 0.59 +
               (red / 255.0) * 0.3));
    }

    /**
     * 뷰가 화면 Viewport 에서 특정 비율 이상 표시되는지 확인합니다.
     *
     * @param view 붙어 보이는지 여부를 확인할 대상 뷰
     * @param viewabilityThreshold 판정 기준 비율 (0.0 ~ 1.0, 예: 0.5 - 50% 이상 노출)
     * @return 설정 비율 이상 화면에 표시되면 true
     */
    public static boolean isViewInViewport(@NonNull View view, float viewabilityThreshold) {
        // Requires an attached window, the view and all its ancestors visible, and a positive
        // alpha.
        if (view.getWindowToken() != null && view.isShown() && !(view.getAlpha() <= 0f)) {
            int width = view.getWidth();
            int height = view.getHeight();

            if (width > 0 && height > 0) {
                Rect viewRect = new Rect();
                
                // GlobalVisibleRect 는 화면 위 좌표 기준 보이는 포괄적 사각형을 반환함
                boolean isGlobal = view.getGlobalVisibleRect(viewRect);

                // getGlobalVisibleRect returns false when the view is entirely clipped.
                if (!isGlobal) {
                    return false; // 화면 밖으로 나감
                }

                return isVisibleAreaAtLeast(width, height, viewRect.width(), viewRect.height(), viewabilityThreshold);
            }
        }
        return false;
    }

    /**
     * 뷰의 전체 면적 대비 현재 가시 면적 비중이 특정 비율 이상인지 확인합니다.
     */
    public static boolean isVisibleAreaAtLeast(int width, int height, int vWidth, int vHeight, float viewabilityThreshold) {
        // A threshold of 0 still needs some visible pixels, because a zero visible width or height
        // is rejected first.
        if (width <= 0 || height <= 0 || vWidth <= 0 || vHeight <= 0 || Float.isNaN(viewabilityThreshold)
                || viewabilityThreshold < 0.0f || viewabilityThreshold > 1.0f) {
            return false;
        }
        // Multiplying as long avoids int overflow. For example, 50000 x 50000 exceeds
        // Integer.MAX_VALUE.
        long totalArea = (long)width * (long)height;
        if (totalArea > 0L) {
            long visibleArea = (long)vWidth * (long)vHeight;
            // A 1080x600 view with 1080x300 visible has a ratio of 0.5, which passes a threshold
            // of 0.5.
            return (double)visibleArea / (double)totalArea >= viewabilityThreshold;
        } else {
            return false;
        }
    }
}
