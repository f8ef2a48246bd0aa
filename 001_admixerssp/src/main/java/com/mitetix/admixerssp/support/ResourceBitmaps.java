package com.mitetix.admixerssp.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Placeholder icons for the ad controls, drawn in code: one solid shape on a transparent square
 * per control, in its own colour, so the controls and their states can be told apart.
 */
public final class ResourceBitmaps {
    private static final int SIZE = 64;

    private ResourceBitmaps() {
    }

    /** Green triangle pointing right. */
    public static Bitmap playImage() {
        return draw(0xFF43A047, triangle());
    }

    /** Amber pair of bars. */
    public static Bitmap pauseImage() {
        Path p = new Path();
        p.addRect(14, 10, 28, 54, Path.Direction.CW);
        p.addRect(36, 10, 50, 54, Path.Direction.CW);
        return draw(0xFFFFB300, p);
    }

    /** Red disc: sound is off. */
    public static Bitmap muteImage() {
        return draw(0xFFE53935, disc());
    }

    /** Blue disc: sound is on. */
    public static Bitmap unMuteImage() {
        return draw(0xFF1E88E5, disc());
    }

    /** White cross. */
    public static Bitmap closeImage() {
        return draw(0xFFFFFFFF, cross());
    }

    /** Orange triangle pointing right; darker when the ad closes by itself. */
    public static Bitmap skipImage(int isAutoClose) {
        return draw(isAutoClose != 0 ? 0xFFE65100 : 0xFFFB8C00, triangle());
    }

    /** Purple diamond. */
    public static Bitmap moreImage() {
        Path p = new Path();
        p.moveTo(32, 6);
        p.lineTo(58, 32);
        p.lineTo(32, 58);
        p.lineTo(6, 32);
        p.close();
        return draw(0xFF8E24AA, p);
    }

    /** Cross, light grey over a video and white otherwise. */
    public static Bitmap closeButtonImage(int isVideo) {
        return draw(isVideo != 0 ? 0xFFBDBDBD : 0xFFFFFFFF, cross());
    }

    private static Path triangle() {
        Path p = new Path();
        p.moveTo(14, 8);
        p.lineTo(56, 32);
        p.lineTo(14, 56);
        p.close();
        return p;
    }

    private static Path disc() {
        Path p = new Path();
        p.addCircle(32, 32, 26, Path.Direction.CW);
        return p;
    }

    private static Path cross() {
        Path p = new Path();
        p.moveTo(8, 16);
        p.lineTo(16, 8);
        p.lineTo(32, 24);
        p.lineTo(48, 8);
        p.lineTo(56, 16);
        p.lineTo(40, 32);
        p.lineTo(56, 48);
        p.lineTo(48, 56);
        p.lineTo(32, 40);
        p.lineTo(16, 56);
        p.lineTo(8, 48);
        p.lineTo(24, 32);
        p.close();
        return p;
    }

    private static Bitmap draw(int color, Path shape) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        new Canvas(bitmap).drawPath(shape, paint);
        return bitmap;
    }
}
