/*
 * Broadcasts controller values app-wide: notifyNewValue pushes into one subject, which observable
 * exposes read-only.
 */
package com.lanvino.common.controller

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/**
 * This Observable exposes new Controller Values globally.
 */
object ControllerObservable {
    @JvmStatic
    val observable: Observable<Any> get() = mBehaviorSubject

    /**
     * toSerialized lets several threads call onNext; a new subscriber first gets the latest value.
     */
    private val mBehaviorSubject: Subject<Any> = BehaviorSubject.create<Any>().toSerialized()

    @JvmStatic
    fun notifyNewValue(any: Any) {
        mBehaviorSubject.onNext(any)
    }

}
