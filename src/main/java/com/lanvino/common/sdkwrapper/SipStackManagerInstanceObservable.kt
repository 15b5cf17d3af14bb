package com.lanvino.common.sdkwrapper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/**
 * Hands the SIP stack to whoever needs it once it exists: a subscriber gets the current stack at
 * once, and each stack published later.
 */
object SipStackManagerInstanceObservable {

    private val subject: Subject<SipStackManager> = BehaviorSubject.create<SipStackManager>().toSerialized()

    @JvmStatic
    fun getObservable(): Observable<SipStackManager> = subject

    @JvmStatic
    fun publishValue(sipStackManager: SipStackManager) {
        subject.onNext(sipStackManager)
    }
}
