package com.lanvino.voip.ui.main.calllog

import android.util.SparseArray
import io.reactivex.disposables.Disposable

/**
 * Disposables kept by list position. Adding at a taken position disposes the one held there;
 * clear() disposes all and stays usable, dispose() disposes all and disposes anything added later.
 */
class SparseArrayDisposable : Disposable {
    private val disposables = SparseArray<Disposable>()
    @Volatile
    private var disposed = false

    fun add(position: Int, disposable: Disposable) {
        val previous: Disposable?
        synchronized(this) {
            if (disposed) {
                previous = disposable
            } else {
                previous = disposables.get(position)
                disposables.put(position, disposable)
            }
        }
        previous?.dispose()
    }

    fun remove(position: Int) {
        val removed: Disposable?
        synchronized(this) {
            removed = disposables.get(position)
            disposables.remove(position)
        }
        removed?.dispose()
    }

    @Synchronized
    fun size(): Int = disposables.size()

    fun clear() {
        val all = takeAll()
        all.forEach { it.dispose() }
    }

    override fun dispose() {
        synchronized(this) { disposed = true }
        clear()
    }

    override fun isDisposed(): Boolean = disposed

    @Synchronized
    private fun takeAll(): List<Disposable> {
        val all = (0 until disposables.size()).map { disposables.valueAt(it) }
        disposables.clear()
        return all
    }
}
