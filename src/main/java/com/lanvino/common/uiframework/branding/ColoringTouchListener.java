package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Shows an EditText's text in the contrast of its background while it is touched, and in its own
 * colour again when the touch ends. The touch is not consumed.
 */
public class ColoringTouchListener implements View.OnTouchListener
{
    private final EditText mTarget;
    private final int mForegroundColor;
    private final int mBackgroundColor;

    public ColoringTouchListener(@NonNull EditText target, @ColorInt int foregroundColor, @ColorInt int backgroundColor)
    {
        mTarget = target;
        mForegroundColor = foregroundColor;
        mBackgroundColor = backgroundColor;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTarget.setTextColor(com.lanvino.common.uiframework.coloring.Coloring.getContrastColor(mBackgroundColor));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTarget.setTextColor(mForegroundColor);
                break;
            default:
                break;
        }
        return false;
    }
}
