package com.lanvino.common.uiframework.lists.recycler;

/**
 * Taps and long presses on the rows of a recycler list, in one listener.
 */
public interface IOnRecyclerViewItemEventsListener extends OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {
}
