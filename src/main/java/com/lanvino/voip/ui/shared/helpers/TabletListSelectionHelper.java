/*
 * Re-selects a row in a tablet list by clicking its ViewHolder through the given listener and
 * marking it selected in the adapter. The ViewHolder may not be laid out yet, so select posts to a
 * main-looper Handler and reposts itself up to five times. A flag read from the arguments by
 * checkForFlags turns selection off, and destroy drops any pending posts.
 */
package com.lanvino.voip.ui.shared.helpers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.util.Log;

public class TabletListSelectionHelper {
    @SuppressLint("LongLogTag")
    public static final String TAG = "TabletListSelectionHelper";
    private Handler mHandler;
    /**
     * Only a non-null bundle changes this; a bundle without the key resets it to false.
     */
    private boolean mDoNotSelect;

    public TabletListSelectionHelper() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void checkForFlags(@Nullable Bundle arguments) {
        if (arguments != null) {
            mDoNotSelect = arguments.getBoolean("DETAILS_SCREEN_RESTORED", false);
        }
    }

    public void updateSelection(@NonNull RecyclerView recyclerView,
                                @Nullable AbstractMultiSelectRecyclerAdapter adapter,
                                @Nullable OnRecyclerItemClickListener listener) {
        if (mDoNotSelect) {
            return;
        }

        boolean isAdapterAndListenerSet = adapter != null && listener != null;
        boolean isSelectable = isAdapterAndListenerSet && adapter.isSelectable();
        boolean hasItems = isAdapterAndListenerSet && adapter.getDataProvider() != null && adapter.getDataProvider().getItemsCount() > 0;

        // Nothing is selected without an adapter, a listener, a selectable adapter and at least
        // one item.
        if (!isAdapterAndListenerSet || !isSelectable || !hasItems) {
            return;
        }

        // The current selection is kept when there is one; an index of -1 falls back to the first
        // row.
        int positionToSelect = adapter.getSelectedIndex() != -1 ? adapter.getSelectedIndex() : 0;

        select(recyclerView, adapter, listener, positionToSelect, 0);
    }

    @SuppressLint("LongLogTag")
    public void select(@NonNull RecyclerView recyclerView,
                       @NonNull AbstractMultiSelectRecyclerAdapter adapter,
                       @NonNull OnRecyclerItemClickListener listener,
                       int positionToSelect,
                       int attemptCount) {
        // Give up after 5 attempts to find the ViewHolder
        if (attemptCount >= 5) {
            // Attempts 0 through 4 make five posts in total before giving up.
            Log.fail(TAG, "ViewHolder wasn't found, item isn't selected");
            return;
        }

        // Drop any pending selection before posting a new one
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(() -> {
            int itemCount = adapter.getItemCount();

            // If the list has shrunk so the position is out of range, the run stops quietly with
            // no retry.
            if (positionToSelect >= 0 && positionToSelect < itemCount) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(positionToSelect);

                if (vh != null) {
                    listener.onItemClick(vh.itemView, positionToSelect);
                    adapter.selectByIndex(positionToSelect);
                } else {
                    int newAttemptCount = attemptCount + 1;
                    // Each retry is a new post, so it runs at least one main-loop turn later,
                    // giving layout a chance to bind the row.
                    select(recyclerView, adapter, listener, positionToSelect, newAttemptCount);
                }
            }
        });
    }

    /**
     * The handler sits on the main looper, so pending posts would still run after the list goes
     * away unless they are cleared here.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
