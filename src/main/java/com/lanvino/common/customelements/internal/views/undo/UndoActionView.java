/*
 * Builds, in code, a horizontal bar holding a message that takes the spare width and an undo
 * button, and starts it GONE. show() makes it visible and posts a timed hide on the main looper. A
 * click or that timer then ends it. hide() clears the listener, so each listener hears at most one
 * of onUndoClicked and onUndoHidden, and a new one must be set before each show. The setters
 * return the view for chaining.
 */
package com.lanvino.common.customelements.internal.views.undo;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * A bar with a message and an undo button, shown for a while after an action that can be undone.
 * The listener hears the undo, or that the bar went away without one.
 */
public class UndoActionView extends LinearLayout {

    public interface UndoActionListener {
        void onUndoClicked();

        void onUndoHidden();
    }

    /**
     * A listener that needs only some of the calls.
     */
    public abstract static class UndoActionAdapter implements UndoActionListener {
        @Override
        public void onUndoClicked() {
        }

        @Override
        public void onUndoHidden() {
        }
    }

    private static final long DEFAULT_DURATION_MS = 3000;

    private final TextView mMessage;
    private final Button mButton;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by show() and removed by every show and hide, so at most one timed hide is pending.
     */
    private final Runnable mHideRunnable = () -> hide(true);
    @Nullable
    private UndoActionListener mListener;
    private long mDurationMs = DEFAULT_DURATION_MS;

    public UndoActionView(@NonNull Context context) {
        this(context, null);
    }

    public UndoActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF323232);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // Gives 8dp of padding on the top, right and bottom, and 16dp on the left.
        setPadding(padding * 2, padding, padding, padding);
        mMessage = new TextView(context);
        mMessage.setTextColor(Color.WHITE);
        addView(mMessage, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mButton = new Button(context);
        mButton.setText("Undo");
        mButton.setOnClickListener(v -> {
            // Takes and clears the listener before hide(false), so the hide does not notify it and
            // a later timer cannot either. A second tap finds no listener, so onUndoClicked is
            // heard only once.
            UndoActionListener listener = mListener;
            mListener = null;
            hide(false);
            if (listener != null) {
                listener.onUndoClicked();
            }
        });
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    @NonNull
    public UndoActionView setMessageText(@Nullable String text) {
        mMessage.setText(text);
        return this;
    }

    @NonNull
    public UndoActionView setMessageText(@StringRes int text) {
        mMessage.setText(text);
        return this;
    }

    @NonNull
    public UndoActionView setButtonText(@StringRes int text) {
        mButton.setText(text);
        return this;
    }

    @NonNull
    public UndoActionView setDuration(int durationMs) {
        mDurationMs = durationMs;
        return this;
    }

    @NonNull
    public UndoActionView setListener(@Nullable UndoActionListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Shows the bar for the duration set, times the factor given.
     */
    public void show(int durationFactor) {
        // Removing the pending hide first restarts the timer when the bar is shown again while
        // already visible.
        mHandler.removeCallbacks(mHideRunnable);
        setVisibility(VISIBLE);
        bringToFront();
        // A factor below 1 counts as 1; with the default 3000 ms, factor 2 gives 6000 ms and
        // factor 0 gives 3000 ms.
        mHandler.postDelayed(mHideRunnable, mDurationMs * Math.max(1, durationFactor));
    }

    /**
     * Hides the bar; when told to, the listener hears that no undo came.
     */
    public void hide(boolean notify) {
        mHandler.removeCallbacks(mHideRunnable);
        setVisibility(GONE);
        // Clearing the listener before notifying it means a hide called from inside onUndoHidden
        // does not notify it a second time.
        UndoActionListener listener = mListener;
        mListener = null;
        if (notify && listener != null) {
            listener.onUndoHidden();
        }
    }

    public boolean isHidden() {
        // Both INVISIBLE and GONE count as hidden.
        return getVisibility() != View.VISIBLE;
    }
}
