// Stand-in for the MultiStateView library (com.kennyc.view), which no registry here serves:
// only the members the app calls, written from those calls, on Android's own views.
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that shows one of its children at a time by state: the child at the state's index
 * (content, error, empty, loading, in that order) when it has that many, else the first child.
 */
public class MultiStateView extends FrameLayout {

    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    private int mViewState = VIEW_STATE_CONTENT;

    public MultiStateView(Context context) {
        super(context);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getViewState() {
        return mViewState;
    }

    public void setViewState(int viewState) {
        mViewState = viewState;
        showState();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showState();
    }

    private void showState() {
        int shown = mViewState < getChildCount() ? mViewState : 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == shown ? VISIBLE : GONE);
        }
    }
}
