package com.lanvino.common.uireusable;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.util.Log;

/**
 * A LinearLayoutManager that survives the adapter's data changing under a layout pass: the
 * RecyclerView's "inconsistency detected" error is logged and the pass is dropped, and the next
 * notification lays the list out again.
 */
public class PatchedLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "PatchedLinearLayoutManager";

    public PatchedLinearLayoutManager(Context context) {
        super(context);
    }

    public PatchedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Layout pass dropped, the data changed under it", e);
        }
    }

    /**
     * Predictive animations need the old and the new data at once, which the providers do not
     * keep.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
