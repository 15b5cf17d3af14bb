/*
 * Relays push bundles from dispatch to subscribers through one serialized BehaviorSubject, so
 * calls from several threads are delivered one at a time.
 */
package com.lanvino.common.modules

import android.os.Bundle
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

object PushMessageDispatcher {
    private val publisher: Subject<Bundle> = BehaviorSubject.createDefault(Bundle()).toSerialized()

    /**
     * Each read makes a new share(); its first subscriber gets the latest bundle, or an empty one
     * before any dispatch.
     */
    val observable: Observable<Bundle>
        get() = publisher.share()

    fun dispatch(message: Bundle) {
        Log.d(TAG, "dispatch - hasObservers: ${publisher.hasObservers()}")
        publisher.onNext(message)
    }

    private const val TAG = "PushMessageDispatcher"
}
