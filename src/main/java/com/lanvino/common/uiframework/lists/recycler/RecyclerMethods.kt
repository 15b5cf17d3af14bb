/*
 * Helpers for RecyclerView adapters: one inflates an item layout under its parent, and two compute
 * a DiffUtil result between an old and a new list. diffDataClassLists builds both comparisons from
 * an id getter and equals, then passes them to diffLists, which wraps them in a DiffUtil callback.
 */
package com.lanvino.common.uiframework.lists.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Passing false for attachToRoot gives the view the parent's layout params without adding it,
 * because RecyclerView attaches item views itself.
 */
fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.inflateForRecycler(
    parent: ViewGroup,
    @LayoutRes layout: Int
): View = LayoutInflater.from(parent.context).inflate(layout, parent, false)


inline fun <T, TId> diffDataClassLists(
    oldList: List<T>,
    newList: List<T>,
    crossinline getId: (T) -> TId
): DiffUtil.DiffResult {
    // Equal ids mean the same item and equals decides whether its contents changed, so the same id
    // with a new name is reported as a change rather than a removal plus an insertion.
    return diffLists(oldList, newList, { o, n -> getId(o) == getId(n)}, { o, n -> o == n })
}

fun <T> diffLists(
    oldList: List<T>,
    newList: List<T>,
    areItemsSame: (T, T) -> Boolean,
    areItemsEqual: (T, T) -> Boolean
): DiffUtil.DiffResult {
    return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]

            return areItemsSame(oldItem, newItem)
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]

            return areItemsEqual(oldItem, newItem)
        }
    })
}
