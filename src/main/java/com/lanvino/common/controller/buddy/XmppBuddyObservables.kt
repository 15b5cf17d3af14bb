package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Shared serialized publish subject for new XMPP buddies. A publish subject doesn't cache previously sent onNext() events,
 * so when you subscribe afterwards, you miss previously sent items.
 */
object XmppBuddyObservables {
    /**
     * toSerialized lets notifyNewBuddy be called from several threads, since a bare PublishSubject
     * requires onNext calls to be serialized.
     */
    private val publishSubject: Subject<XmppBuddy> = PublishSubject.create<XmppBuddy>().toSerialized()

    val observable: io.reactivex.subjects.Subject<XmppBuddy>
        get() = publishSubject

    fun notifyNewBuddy(xmppBuddy: XmppBuddy) {
        publishSubject.onNext(xmppBuddy)
    }
}
