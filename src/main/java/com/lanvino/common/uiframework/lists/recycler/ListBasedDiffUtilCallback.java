/*
 * Adapts two lists to DiffUtil: each position-based callback looks up the item at that position in
 * the old or new list and passes the pair to the item-based checks that subclasses write.
 */
package com.lanvino.common.uiframework.lists.recycler;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * A DiffUtil callback over two lists that compares items rather than positions.
 */
public abstract class ListBasedDiffUtilCallback<T> extends DiffUtil.Callback {

    /**
     * Both lists are held as given, not copied, so changing either one before the diff ends
     * changes what DiffUtil compares.
     */
    private final List<T> mOldData;
    private final List<T> mNewData;

    public ListBasedDiffUtilCallback(@NonNull List<T> oldData, @NonNull List<T> newData) {
        mOldData = oldData;
        mNewData = newData;
    }

    /**
     * DiffUtil asks this first, and it asks areContentsTheSame only for pairs where this returns
     * true.
     */
    public abstract boolean areItemsTheSame(T oldItem, T newItem);

    public abstract boolean areContentsTheSame(T oldItem, T newItem);

    @Override
    public int getOldListSize() {
        return mOldData.size();
    }

    @Override
    public int getNewListSize() {
        return mNewData.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return areItemsTheSame(mOldData.get(oldItemPosition), mNewData.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return areContentsTheSame(mOldData.get(oldItemPosition), mNewData.get(newItemPosition));
    }
}
