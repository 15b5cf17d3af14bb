package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Notifies subscribers each time a quick response is clicked.
 */
object QuickRensponseActive {
    /**
     * PublishSubject holds no value, so subscribers see only clicks made after they subscribe.
     */
    private val mObservable: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun notifyClicked() {
        mObservable.onNext(Any())
    }

    val observable: Observable<Any> get() = mObservable

}
