package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * A long press on a row of a recycler list.
 */
public interface OnRecyclerItemLongClickListener {
    void onItemLongClick(View view, int position);
}
