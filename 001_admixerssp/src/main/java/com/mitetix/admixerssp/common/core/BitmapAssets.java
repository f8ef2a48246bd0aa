package com.mitetix.admixerssp.common.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.mitetix.admixerssp.support.ResourceBitmaps;

/**
 * Control images of AXAdVideoView. The icons come from ResourceBitmaps; the skip countdown is a
 * dark box with the seconds left, and the skip icon once the count reaches 0.
 */
final class BitmapAssets {

    private BitmapAssets() {
    }

    static Bitmap clickThroughBitmap() {
        return ResourceBitmaps.moreImage();
    }

    static Bitmap mutedBitmap() {
        return ResourceBitmaps.muteImage();
    }

    static Bitmap unmutedBitmap() {
        return ResourceBitmaps.unMuteImage();
    }

    static Bitmap closeBitmap() {
        return ResourceBitmaps.closeImage();
    }

    /** In-layout video: 0 means skipping is allowed now. */
    static Bitmap skipCountdownBitmap(int seconds) {
        return seconds > 0 ? countdown(seconds, 64) : ResourceBitmaps.skipImage(0);
    }

    /** Full-screen video: the same countdown, drawn larger. */
    static Bitmap skipCountdownBitmapFullScreen(int seconds) {
        return seconds > 0 ? countdown(seconds, 96) : ResourceBitmaps.skipImage(0);
    }

    private static Bitmap countdown(int seconds, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x99000000);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(seconds), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        return bitmap;
    }
}
