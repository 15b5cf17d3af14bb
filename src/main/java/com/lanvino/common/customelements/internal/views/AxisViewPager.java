/*
 * A ViewPager whose swipe handling can be switched off. While it is off, the pager neither
 * intercepts nor consumes touches, so they go to its children or its parents, and pages change
 * only through code such as setCurrentItem.
 */
package com.lanvino.common.customelements.internal.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off, leaving page changes to the code.
 */
public class AxisViewPager extends ViewPager {

    private boolean mCanSwipe = true;

    public AxisViewPager(@NonNull Context context) {
        super(context);
    }

    public AxisViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSwipe(boolean canSwipe) {
        mCanSwipe = canSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuiting skips the pager's drag tracking entirely while swiping is off.
        return mCanSwipe && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mCanSwipe && super.onTouchEvent(ev);
    }
}
