/*
 * Keeps a working list plus a selection set and publishes list changes as a stream. Lists pushed
 * to remotlyChanged and internally emitted lists are merged, copied into list, and replayed so
 * each later subscriber gets the latest one. Selection lives in selectedItems, and clearSelection
 * re-emits the current list so observers can redraw.
 */
package com.lanvino.common.uireusable.dataprovider

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

abstract class AbstractDiffDataProvider<T> {
    val selectedItems = ArrayList<T>()
    var list = ArrayList<T>()
    private val sourceOfManuallyChangedList: Subject<ArrayList<T>> = PublishSubject.create<ArrayList<T>>().toSerialized()
    var remotlyChanged: Subject<List<T>> = PublishSubject.create<List<T>>().toSerialized()
    /**
     * autoConnect subscribes upstream on the first subscriber, and list is only refreshed by this
     * map step once that has happened.
     */
    var source: Observable<List<T>> = remotlyChanged
        .mergeWith(sourceOfManuallyChangedList)
        .map {
            list.clear()
            list.addAll(it)
            it
        }
        .replay(1)
        .autoConnect()

    abstract fun reload()

    private fun cleanData() {
        sourceOfManuallyChangedList.onNext(ArrayList()) // empty list clears the data
    }

    fun clearSelection() {
        selectedItems.clear()
        // A copy is emitted because the map step clears list first; passing list itself would
        // leave it empty.
        sourceOfManuallyChangedList.onNext(ArrayList(list))
    }

    fun isSelected(item: T) = selectedItems.contains(item)

    fun toggleSelection(item: T) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
        } else {
            selectedItems.add(item)
        }
    }

    // JVM name differs so it does not clash with the selectedItems property getter
    @JvmName("getSelectedItemsList")
    fun getSelectedItems(): List<T> = selectedItems

    val selectedCount get() = selectedItems.size
}
