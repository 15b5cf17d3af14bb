package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * A tap on a row of a recycler list.
 */
public interface OnRecyclerItemClickListener {
    void onItemClick(View view, int position);
}
