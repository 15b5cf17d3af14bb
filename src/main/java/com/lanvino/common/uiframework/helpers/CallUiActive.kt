package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/**
 * Publishes whether the call UI is currently active.
 */
object CallUiActive {
    /**
     * BehaviorSubject replays the latest value to each new subscriber; toSerialized lets setActive
     * be called from several threads.
     */
    private val mObservable: Subject<Boolean> = BehaviorSubject.createDefault(false).toSerialized()

    /**
     * Sets whether the call UI is active.
     *
     * @param value true if the call UI is active, false otherwise
     */
    fun setActive(value: Boolean) {
        mObservable.onNext(value)
    }

    /**
     * @return Observable that emits the current call UI state, starting with false.
     */
    val observable: Observable<Boolean> get() = mObservable
}
