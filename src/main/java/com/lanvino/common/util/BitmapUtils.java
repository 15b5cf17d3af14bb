/*
 * Crops a bitmap to a circle: an opaque disc is painted on a transparent square, then the source's
 * centred square is drawn over it with SRC_IN.
 */
package com.lanvino.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import androidx.annotation.NonNull;

/** Bitmap helpers. */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The largest centred circle of the bitmap, transparent around it. */
    @NonNull
    public static Bitmap cropToCircle(@NonNull Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the disc was already painted, so the disc has to
        // be drawn before this mode is set.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A 300x200 source gives size 200, left 50 and top 0, so the middle square is used.
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
