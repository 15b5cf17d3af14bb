/*
 * Lays out its children as a row of tabs and tints them by selection. applyColors, run by every
 * colour setter and by setSelectedTab, gives image tabs the active or normal colour filter, marks
 * the selected child and gives each child a pressed-highlight background. dispatchDraw then draws
 * over the children: a 3dp selector line under the selected tab, and every stored badge, keyed by
 * tab index. Children added after the last applyColors get no tint until a setter runs again.
 */
package com.lanvino.common.customelements.internal.views.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * A row of icon tabs: the selected one is tinted active and underlined by the selector line, a
 * pressed one takes the highlight colour, the others the normal colour. A tab's badge is drawn at
 * its top right: its icon, or its text on red.
 */
public class TabsLayout extends LinearLayout {

    private final Paint mLinePaint = new Paint();
    private int mIconColorNormal = 0xFF9E9E9E;
    private int mIconColorActive = 0xFFFFFFFF;
    private int mIconHighlight = 0x40FFFFFF;
    /**
     * Holds the index of the selected child. It is not range-checked, so an index with no child
     * gets no active tint and no line.
     */
    private int mSelected = 0;
    private final SparseArray<BadgeInfo> mBadges = new SparseArray<>();
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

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

    /** Shows the badge on the tab at index; null takes it away. */
    public void setBadge(int index, @Nullable BadgeInfo badge) {
        // A null badge stays stored under its index and is skipped when drawing, so it shows
        // nothing.
        mBadges.put(index, badge);
        invalidate();
    }

    private void applyColors() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(i == mSelected ? mIconColorActive : mIconColorNormal);
            }
            child.setSelected(i == mSelected);
            // Only the pressed state has a drawable, so the background is empty otherwise. A new
            // drawable is built for each child because a drawable keeps its state and bounds per
            // view.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(mIconHighlight));
            child.setBackground(background);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // getChildAt returns null for an index out of range, and then no line is drawn.
        View selected = getChildAt(mSelected);
        if (selected != null) {
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(selected.getLeft(), getHeight() - height, selected.getRight(), getHeight(), mLinePaint);
        }
        float size = 16 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < mBadges.size(); i++) {
            View tab = getChildAt(mBadges.keyAt(i));
            BadgeInfo badge = mBadges.valueAt(i);
            if (tab == null || badge == null) {
                continue;
            }
            // The badge box is 16dp square. It starts half its size to the right of the tab's
            // centre and a quarter of its size below the tab's top. For example, at density 2 the
            // size is 32, and a tab from 0 to 200 gives left 116 and top 8.
            float left = tab.getLeft() + tab.getWidth() / 2f + size / 2;
            float top = tab.getTop() + size / 4;
            // An icon is drawn instead of the text when a badge has both.
            Drawable icon = badge.icon == null ? null : ContextCompat.getDrawable(getContext(), badge.icon);
            if (icon != null) {
                icon.setBounds((int) left, (int) top, (int) (left + size), (int) (top + size));
                icon.draw(canvas);
            } else if (badge.text != null) {
                mBadgePaint.setTextSize(size * 0.7f);
                // The pill is at least a square; otherwise it is the text width plus a quarter of
                // the size on each side. With corner radius size/2, short text gives a red circle:
                // text measuring 10 at size 32 gives a width of max(32, 26) = 32.
                float width = Math.max(size, mBadgePaint.measureText(badge.text) + size / 2);
                mBadgePaint.setColor(0xFFE53935);
                canvas.drawRoundRect(left, top, left + width, top + size, size / 2, size / 2, mBadgePaint);
                mBadgePaint.setColor(0xFFFFFFFF);
                mBadgePaint.setTextAlign(Paint.Align.CENTER);
                // Centre alignment and a baseline at three quarters of the size place the text in
                // the middle of the pill.
                canvas.drawText(badge.text, left + width / 2, top + size * 0.75f, mBadgePaint);
            }
        }
    }
}
