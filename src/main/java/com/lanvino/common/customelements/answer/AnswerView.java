/*
 * Draws the answer control of an incoming call as two stroked rings centred in the view: an outer
 * ripple ring and an inner circle at 60% of its radius. Both rings use a 2dp stroke. The circle
 * starts white and the ripple black until the setters replace these colours, and each setter
 * redraws at once.
 */
package com.lanvino.common.customelements.answer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The answer control of an incoming call: a circle in the middle with a ripple ring around it.
 */
public class AnswerView extends View {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnswerView(@NonNull Context context) {
        this(context, null);
    }

    public AnswerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float stroke = 2 * getResources().getDisplayMetrics().density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(stroke);
        mRipplePaint.setStyle(Paint.Style.STROKE);
        mRipplePaint.setStrokeWidth(stroke);
        mCirclePaint.setColor(0xFFFFFFFF);
        mRipplePaint.setColor(0xFF000000);
    }

    public void setCircleLineColor(@ColorInt int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    public void setRippleLineColor(@ColorInt int color) {
        mRipplePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting the whole stroke width keeps the outer ring inside the view bounds, because
        // its stroke straddles the path. For example, a 100x80 view at density 2 gives stroke 4,
        // radius 40 - 4 = 36 and an inner radius of 21.6.
        float radius = Math.min(cx, cy) - mRipplePaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, mRipplePaint);
        canvas.drawCircle(cx, cy, radius * 0.6f, mCirclePaint);
    }
}
