/*
 * Tracks per-conversation typing state and publishes each change as an Event on one serialized
 * subject. setIsComposing emits the new state at once and, through that conversation's Holder,
 * schedules a false Event 20 seconds later. The next call for the same conversation cancels that
 * pending timer, and starts a new one if it is true.
 */
package com.lanvino.common.controller.im

import android.annotation.SuppressLint
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class IsComposingSource {

    companion object {
        private const val TAG = "IsComposingSource"
    }

    /**
     * One Holder per conversation id, created on first use and never removed.
     */
    private val holders = mutableMapOf<Long, Holder>()
    internal val subject = PublishSubject.create<Event>().toSerialized()
    private val observable : Observable<Event> = subject

    @Synchronized
    fun setIsComposing(conversationId: Long, isComposing: Boolean) {
        val holder = holders.getOrPut(conversationId) { Holder() }
        holder.setIsComposing(conversationId, isComposing)

        subject.onNext(Event(conversationId, isComposing))
    }

    fun getObservable() = observable

    inner class Holder {
        private var delayedTypingDisposable: Disposable? = null

        @SuppressLint("CheckResult")
        fun setIsComposing(conversationId: Long, isComposing: Boolean) {

            // Disposing first means a false update cancels the pending expiry and a true update
            // restarts the window instead of stacking timers.
            delayedTypingDisposable?.dispose()

            if (!isComposing) return

            // Composing state expires after 20 seconds without a new update
            delayedTypingDisposable =
                Observable.timer(20L, TimeUnit.SECONDS, Schedulers.computation())
                    .subscribe(
                        { subject.onNext(Event(conversationId, false)) },
                        { }
                    )
        }
    }

    data class Event(val conversationId: Long, val isComposing: Boolean)
}
