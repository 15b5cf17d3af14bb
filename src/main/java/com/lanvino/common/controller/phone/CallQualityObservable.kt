package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Class that shares Call Quality among controller and ui level. It covers a specific use case,
 * in which we need from something at the controller level to notify the UI level.
 */
object CallQualityObservable {

    /**
     * Seeded with Unknown, so getCurrentValue's blockingFirst returns at once; serialized so
     * publishValue may be called from several threads.
     */
    private val mSubject = BehaviorSubject
        .createDefault(CallQuality.Unknown as CallQuality)
        .toSerialized()

    @get:JvmStatic
    val observable: Observable<CallQuality>
        get() = mSubject.distinctUntilChanged()

    @JvmStatic
    fun getCurrentValue(): CallQuality {
        return mSubject.blockingFirst()
    }

    @JvmStatic
    fun publishValue(callQuality: CallQuality) {
        mSubject.onNext(callQuality)
    }

}
