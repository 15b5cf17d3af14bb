package com.lanvino.common.customelements.internal.views.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A row of icon tabs: the selected one is tinted active and underlined by the selector line, a
 * pressed one takes the highlight colour, the others the normal colour.
 */
public class TabsLayout extends LinearLayout {

    private final Paint mLinePaint = new Paint();
    private int mIconColorNormal = 0xFF9E9E9E;
    private int mIconColorActive = 0xFFFFFFFF;
    private int mIconHighlight = 0x40FFFFFF;
    private int mSelected = 0;

    public TabsLayout(@NonNull Context context) {
        this(context, null);
    }

    public TabsLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mLinePaint.setColor(0xFFFFFFFF);
    }

    public void setIconColorNormal(@ColorInt int color) {
        mIconColorNormal = color;
        applyColors();
    }

    public void setIconColorActive(@ColorInt int color) {
        mIconColorActive = color;
        applyColors();
    }

    public void setIconHighlight(@ColorInt int color) {
        mIconHighlight = color;
        applyColors();
    }

    public void setSelectorLineColor(@ColorInt int color) {
        mLinePaint.setColor(color);
        invalidate();
    }

    public void setSelectedTab(int index) {
        mSelected = index;
        applyColors();
    }

    private void applyColors() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(i == mSelected ? mIconColorActive : mIconColorNormal);
            }
            child.setBackground(com.lanvino.common.uiframework.coloring.Coloring.createBackgroundDrawable(0, mIconHighlight));
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View selected = getChildAt(mSelected);
        if (selected != null) {
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(selected.getLeft(), getHeight() - height, selected.getRight(), getHeight(), mLinePaint);
        }
    }
}
