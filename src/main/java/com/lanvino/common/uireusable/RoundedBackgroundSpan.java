/*
 * Replaces a run of text with a version drawn by the span itself. getSize reports the run's width
 * as the paint measures it, and draw fills a rounded rectangle of that width, from the line's top
 * to its bottom, before drawing the text over it. Both colours are resolved once, in the
 * constructor.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * Draws the spanned text on a rounded rectangle of the background colour, in the text colour.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int mBackgroundColor;
    private final int mTextColor;
    private final float mRadius;

    public RoundedBackgroundSpan(@NonNull Context context, @ColorRes int backgroundColor, @ColorRes int textColor) {
        mBackgroundColor = ContextCompat.getColor(context, backgroundColor);
        mTextColor = ContextCompat.getColor(context, textColor);
        // The corner radius is 8 density-independent pixels turned into pixels, e.g. 16 px at
        // density 2.0.
        mRadius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // The span takes exactly the text's measured width, so the background has no padding at
        // the sides; fm is left untouched, so the line height follows the surrounding text.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     @NonNull Paint paint) {
        // The paint is shared with the rest of the line, so its colour is saved here and put back
        // last; without that, text after the span would be drawn in the span's text colour.
        int color = paint.getColor();
        RectF rect = new RectF(x, top, x + paint.measureText(text, start, end), bottom);
        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);
        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(color);
    }
}
