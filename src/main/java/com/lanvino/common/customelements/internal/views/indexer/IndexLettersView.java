/*
 * Draws the 27 index characters, '#' and then A to Z, evenly spaced down its height. It turns a
 * finger press or drag on it into a position for the drag listener, running from 0 at the top to 1
 * at the bottom.
 */
package com.lanvino.common.customelements.internal.views.indexer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A vertical bar of the letters A to Z (and #); dragging a finger along it reports the position to
 * the drag listener.
 */
public class IndexLettersView extends View {

    private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Nullable
    private DragListener mDragListener;

    public IndexLettersView(@NonNull Context context) {
        this(context, null);
    }

    public IndexLettersView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setColor(0xFF757575);
    }

    public void setDragListener(@Nullable DragListener dragListener) {
        mDragListener = dragListener;
    }

    public void setTextColor(@ColorInt int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each character gets an equal cell, with its baseline three quarters of the way down. For
        // example, a height of 540 gives cells of 20, with '#' at 15 and 'A' at 35.
        float step = getHeight() / (float) LETTERS.length();
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, step * (i + 0.75f), mTextPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The height check avoids dividing by zero before layout. Clamping is needed
                // because a moving finger can leave the view: y 270 in a 540 view gives 0.5, and y
                // -10 gives 0.
                if (mDragListener != null && getHeight() > 0) {
                    mDragListener.onFingerDrag(Math.max(0f, Math.min(1f, event.getY() / getHeight())));
                }
                // Consuming the down event even without a listener keeps the following move events
                // coming here; up and cancel go to the default handling.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
