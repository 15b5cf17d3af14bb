package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Class that shares Call Quality among controller and ui level. It covers a specific use case,
 * in which we need from something at the controller level to notify the UI level.
 */
object GoodCallQualityProvenObservable {

    /**
     * Holds no value: subscribers see only values published after they subscribe, and repeated
     * values are all delivered.
     */
    private val mPublishSubject = PublishSubject
        .create<CallQuality>()
        .toSerialized()

    @get:JvmStatic
    val observable: Observable<CallQuality>
        get() = mPublishSubject

    @JvmStatic
    fun publishValue(callQuality: CallQuality) {
        mPublishSubject.onNext(callQuality)
    }

    enum class CallQuality {

        Proven,
        NotProven;
    }
}
