/*
 * Supplies data for the push-to-talk call screen from the shared graph. Starting the presenter
 * dismisses the PTT notification. It also derives the SIP URI that a regular two-way call could
 * use from the current PTT session. The session stream is paired with a contact lookup that runs
 * on the computation scheduler, and only one-to-one sessions produce a URI.
 */
package com.lanvino.voip.ui.ptt

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.getPttContactData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

class PttCallPresenter : AbstractPresenter() {
    val pttCallHead
        get() = BriaGraph.pttCallHead

    val pttConversations
        get() = BriaGraph.pttConversations

    val pttMute
        get() = BriaGraph.pttMute

    val contactsApi
        get() = BriaGraph.contactsApi

    val notificationPtt
        get() = BriaGraph.notificationPtt

    val xmppBuddies
        get() = BriaGraph.xmppBuddies

    val startContactsSearch = BriaGraph::startContactsSearch

    fun onStart() {
        Log.d("PttCallPresenter", "onStart, dismissing notification.")
        notificationPtt.dismissNotification()
    }

    /**
     * Each session emission is resolved to contact data on the computation scheduler. A null
     * sipUri becomes an empty Optional, because RxJava streams cannot carry null values.
     */
    private fun getRemotePartyPhoneNumber(): Observable<Optional<String>> {
        return pttConversations.sessionObservable
                .observeOn(Schedulers.computation())
                .map { getPttContactData(it, xmppBuddies, startContactsSearch) }
                .map { Optional.fromNullable(it.sipUri) }
    }

    fun getSipUriForTwoWayCall(): Observable<Optional<String>> {
        val sessionObservable = pttConversations.sessionObservable
        val remotePartyPhoneNumber = getRemotePartyPhoneNumber()

        // combineLatest emits nothing until both streams have emitted. After that, it emits again
        // each time either one changes.
        return Observables.combineLatest(sessionObservable, remotePartyPhoneNumber)
                .map { (session, optional) ->
                    when (session) {
                        // No session, or a channel session, yields missing. So a two-way call URI
                        // is offered only for one-to-one sessions.
                        PttConversations.PttSession.None -> Optional.missing()
                        is PttConversations.PttSession.Some -> when (session.sessionKind) {
                            is PttConversations.PttSession.Some.SessionKind.OneToOne -> optional
                            is PttConversations.PttSession.Some.SessionKind.Channel -> Optional.missing()
                        }
                    }
                }
    }
}
