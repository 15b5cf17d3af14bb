package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/**
 * The subscription requests waiting for the user's answer. Accepting or blocking one hands it to
 * whoever answers through the roster (XmppBuddies); ignoring only drops it from the list.
 */
class BuddyRequests {

    /** Passes the user's answer on to the roster. */
    interface IAcknowledgeSubscriptionRequest {
        fun acknowledgeSubscriptionRequest(request: BuddyRequest, response: IBuddyRequest.EXmppResponseType)
    }

    /** All pending requests, and how many of them the last change added. */
    data class RequestCount(val allRequests: Int, val newRequests: Int)

    private val mRequests = ArrayList<BuddyRequest>()
    private val mAcknowledgeObservable = SyncObservableDelegate<IAcknowledgeSubscriptionRequest>()
    private val mNumberObservable = SyncObservableDelegate<IBuddyRequestNumberObserver>()
    private val mRequestCount: Subject<RequestCount> = BehaviorSubject.createDefault(RequestCount(0, 0)).toSerialized()

    val acknowledgeSubscriptionRequestObservable: IObservable<IAcknowledgeSubscriptionRequest>
        get() = mAcknowledgeObservable

    val buddyRequestNumberObservable: IObservable<IBuddyRequestNumberObserver>
        get() = mNumberObservable

    /** Emits the current count at once, then on every change. */
    val requestCountObservable: Observable<RequestCount>
        get() = mRequestCount

    /** A copy of the pending requests, oldest first. */
    val buddyRequestsList: List<BuddyRequest>
        get() = synchronized(mRequests) { ArrayList(mRequests) }

    /** Adds a received request; a repeat of one already pending is ignored. */
    fun addBuddyRequest(request: BuddyRequest) {
        val old: Int
        synchronized(mRequests) {
            if (mRequests.contains(request)) return
            old = mRequests.size
            mRequests.add(request)
        }
        Log.d(TAG, "New buddy request $request")
        countChanged(old, old + 1, 1)
    }

    /** Answers one request: it leaves the list, and an accept or block goes to the roster. */
    fun handleXmppResponse(request: BuddyRequest, response: IBuddyRequest.EXmppResponseType) {
        val old: Int
        synchronized(mRequests) {
            old = mRequests.size
            mRequests.remove(request)
        }
        Log.d(TAG, "Buddy request $request answered $response")
        if (response != IBuddyRequest.EXmppResponseType.Ignore) {
            mAcknowledgeObservable.notifyObservers { it.acknowledgeSubscriptionRequest(request, response) }
        }
        val now = synchronized(mRequests) { mRequests.size }
        if (now != old) countChanged(old, now, 0)
    }

    fun acceptAllBuddyRequests() {
        buddyRequestsList.forEach { handleXmppResponse(it, IBuddyRequest.EXmppResponseType.Accept) }
    }

    /** Declining is answered as a block, as the request screen does. */
    fun declineAllBuddyRequests() {
        buddyRequestsList.forEach { handleXmppResponse(it, IBuddyRequest.EXmppResponseType.Block) }
    }

    /** Drops the requests received on an account that is gone. */
    fun removeRequestsOfAccount(accountNickname: String) {
        val old: Int
        val now: Int
        synchronized(mRequests) {
            old = mRequests.size
            mRequests.removeAll { it.accountNickname == accountNickname }
            now = mRequests.size
        }
        if (now != old) countChanged(old, now, 0)
    }

    private fun countChanged(old: Int, now: Int, added: Int) {
        mNumberObservable.notifyObservers { it.onBuddyRequestNumberChanged(old, now) }
        mRequestCount.onNext(RequestCount(now, added))
    }

    companion object {
        private const val TAG = "BuddyRequests"
    }
}
