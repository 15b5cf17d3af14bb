/*
 * Replaces the default smooth scroll with a LinearSmoothScroller that is made for each call, aims
 * at the requested position and keeps a fixed time per pixel.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smooth scroll brings the target row to the start of the list, at an
 * even speed whatever the distance.
 */
public class ScrollLinearLayoutManager extends LinearLayoutManager {

    /**
     * At 50 ms per inch, a 480 dpi screen gives 50 / 480 ≈ 0.104 ms per pixel, so a 1000-pixel
     * scroll takes about 104 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 50f;

    public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Only the vertical snap preference is overridden, so a horizontal list keeps the default
        // horizontal snap.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
